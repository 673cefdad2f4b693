package galvinix.app.backup

/**
 * Reverses the journal's rows, then refreshes the cover and description of every book in the journal.
 */
internal class UndoInTransaction(
    private val journal: LoadJournal,
    private val load: BackupLoad,
) : suspend () -> Map<LoadTable<*>, List<RowChange<*>>> {
    override suspend fun invoke(): Map<LoadTable<*>, List<RowChange<*>>> {
        // The rows are undone first; the cover and description refreshes below then run against
        // the restored rows.
        val reverted = journal.undoRows()
        for (key in journal.tables.books) {
            load.repo.refreshCover(key)
            load.repo.refreshDescription(key)
        }
        return reverted
    }
}
