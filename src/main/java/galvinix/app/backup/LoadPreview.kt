package galvinix.app.backup

/** What the user is about to replace, and the facts Restore needs to decide. */
data class LoadPreview(
    val meta: BackupMeta,
    val counts: BackupCounts,
    /** Rows whose book isn't in this library. */
    val missingBooks: Int,
    /** Folders from the backup that aren't in this library. */
    val missingFolders: List<String>,
    /** True when the current slot is the default one. */
    val syncedDefault: Boolean,
    /** True when this looks like an old export. */
    val oldExport: Boolean,
)
