/*
 * Pairs a SyncSetting ledger with setting values kept as raw JSON elements.
 */
package galvinix.app.sync

import kotlinx.serialization.json.JsonElement

data class SettingsBackup(
    val ledger: List<SyncSetting>,
    val values: Map<String, JsonElement>,
)
