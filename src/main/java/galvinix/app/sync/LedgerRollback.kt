/*
 * Callable suspend function that restores the ledger by saving the earlier list it holds through
 * the sync's port.
 */
package galvinix.app.sync

import kotlinx.coroutines.CoroutineScope

internal class LedgerRollback(
    private val sync: SettingsSync,
    private val before: List<SyncSetting>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sync.port.saveLedger(before)
    }
}
