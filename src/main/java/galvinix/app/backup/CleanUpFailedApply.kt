package galvinix.app.backup

import galvinix.app.sync.SettingsBackup
import kotlinx.coroutines.CoroutineScope

/**
 * Drops what is unused given the written entries, then restores the settings
 * from before the load. Failures are caught, not thrown; there is no result
 * when there were no settings before.
 */
internal class CleanUpFailedApply(
    private val settingsBefore: SettingsBackup?,
    private val load: BackupLoad,
    private val written: ArrayList<String>,
) : suspend (CoroutineScope) -> Result<Unit?>? {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit?>? =
        runCatching { load.dropUnused(written) }.let {
            // Gives Success(null) when this build has no settings to restore.
            settingsBefore?.let { before -> runCatching { load.settings?.restore(before) } }
        }
}
