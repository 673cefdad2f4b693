package galvinix.app.backup

import galvinix.app.share.store.RemoteLibraryEntity
import galvinix.app.sync.SettingsBackup

/**
 * What a load changed, kept so [BackupLoad.undo] can put it back: each table's row changes,
 * the pictures written, the settings (before, loaded), the remote libraries added and the
 * book queue (before, after).
 */
class LoadJournal(
    val tables: LoadTables,
    private val changes: List<TableChanges<*>>,
    val pictures: List<String>,
    val settings: Pair<SettingsBackup, SettingsBackup>?,
    val libraries: List<RemoteLibraryEntity>,
    val queue: Pair<List<String>, List<String>>?,
) {
    /** The changes the load made to [t]. */
    @Suppress("UNCHECKED_CAST")
    fun <R> of(t: LoadTable<R>): List<RowChange<R>> =
        (changes.firstOrNull { it.table === t } as TableChanges<R>?)?.changes ?: emptyList()

    /**
     * Reverts the rows still as the load left them: the loaded rows are taken out, then the rows
     * from before are put back. Returns what was reverted per table. Run inside a transaction.
     */
    suspend fun undoRows(): Map<LoadTable<*>, List<RowChange<*>>> {
        val due = changes.associate { it.table to it.check() }
        changes.forEach { it.takeOut() }
        changes.forEach { it.putBack() }
        return due
    }
}
