package galvinix.app

import galvinix.app.sync.SettingsPort
import galvinix.app.sync.SettingsProgram
import galvinix.app.sync.SyncSetting
import galvinix.app.sync.SyncedSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The desktop program's settings as [SettingsSync][galvinix.app.sync.SettingsSync] sees them: the
 * playback preferences by their field names (defaults included), the other names as the settings
 * file holds them (a synced name it lacks as null, which removes it when applied), and the ledger
 * under `syncLedger`.
 */
class SettingsFilePort(private val settings: SettingsFile) : SettingsPort {
    override val program = SettingsProgram.DESKTOP

    override suspend fun values(): Map<String, JsonElement> =
        SyncedSettings.of(program).associateWith { JsonNull } + settings.values.value + JSON.encodeToJsonElement(settings.prefs).jsonObject

    override suspend fun apply(values: Map<String, JsonElement>) = settings.set(values)

    override suspend fun ledger(): List<SyncSetting> = settings["syncLedger"]?.let { JSON.decodeFromJsonElement(it) } ?: emptyList()

    override suspend fun saveLedger(list: List<SyncSetting>) = settings.set("syncLedger", JSON.encodeToJsonElement(list))

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
