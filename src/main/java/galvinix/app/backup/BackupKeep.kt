package galvinix.app.backup

import java.time.ZoneId

/** How many backups a folder keeps. */
object BackupKeep {
    const val DEFAULT = 5

    /** Before-load backups are kept apart from the rest, always this many. */
    const val BEFORE_LOAD = 3

    /** The retention counts offered; 0 means forever. */
    val CHOICES = listOf(3, 5, 10, 0)

    /**
     * This device's intact backups beyond the retention count, newest kept first. Before-load
     * backups are counted separately against [BEFORE_LOAD]. Other devices' backups are left alone.
     */
    fun toDelete(files: List<BackupZip.Listed>, deviceId: String, keep: Int, zone: ZoneId): List<String> {
        // Both the metadata and the parsed name must match, so foreign or renamed files are never
        // deleted.
        val mine = files.filter { f ->
            f.intact && f.meta?.deviceId == deviceId &&
                BackupNames.parse(f.file.name, zone)?.deviceId == deviceId
        }
        // meta!! holds because the filter above required meta's deviceId to equal a non-null id.
        val (setbacks, history) = mine.partition { it.meta!!.kind == BackupKind.BEFORE_LOAD }
        return beyond(history, keep) + beyond(setbacks, BEFORE_LOAD)
    }

    /**
     * keep ≤ 0 deletes nothing. With 7 files and keep 5, the 2 oldest by createdAt go, names
     * breaking ties.
     */
    private fun beyond(files: List<BackupZip.Listed>, keep: Int) =
        if (keep <= 0) emptyList()
        else files.sortedWith(
            compareByDescending<BackupZip.Listed> { it.meta!!.createdAt }
                .thenByDescending { it.file.name },
        ).drop(keep).map { it.file.name }
}
