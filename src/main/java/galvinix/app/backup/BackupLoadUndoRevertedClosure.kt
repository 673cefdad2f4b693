package galvinix.app.backup

/**
 * UNDO — reverse the journal's rows, then refresh the cover and description of every book in the journal.
 */
internal class BackupLoadUndoRevertedClosure(
    private val journal: LoadJournal,
    private val load: BackupLoad,
) : suspend () -> Map<LoadTable<*>, List<RowChange<*>>> {
    override suspend fun invoke(): Map<LoadTable<*>, List<RowChange<*>>> {
        val reverted = journal.undoRows()
        for (key in journal.tables.books) {
            load.repo.refreshCover(key)
            load.repo.refreshDescription(key)
        }
        return reverted
    }
}
