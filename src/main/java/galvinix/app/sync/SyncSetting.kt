/*
 * Carries one named setting whose value can be any JSON element, plus its `at` value and device
 * id, and is serializable with kotlinx.serialization.
 */
package galvinix.app.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SyncSetting(
    val name: String,
    val value: JsonElement,
    val at: Long,
    val deviceId: String = "",
)
