/*
 * A serializable record pairing a device id and day string with a Long ms value.
 */
package galvinix.app.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncListening(val deviceId: String, val day: String, val ms: Long)
