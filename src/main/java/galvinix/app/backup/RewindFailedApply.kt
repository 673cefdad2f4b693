package galvinix.app.backup

import kotlinx.coroutines.CoroutineScope

/** Undo everything the journal logged; a failure comes back in the Result. */
internal class RewindFailedApply(
    private val load: BackupLoad,
    private val journal: () -> LoadJournal,
) : suspend (CoroutineScope) -> Result<LoadDone> {
    override suspend fun invoke(scope: CoroutineScope): Result<LoadDone> =
        runCatching { load.undo(journal()) }
}
