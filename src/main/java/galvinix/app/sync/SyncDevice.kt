package galvinix.app.sync

import kotlinx.serialization.Serializable

/** A known device, as recorded in the folder. Field names are the on-the-wire format: keep them. */
@Serializable
data class SyncDevice(val id: String, val name: String = "", val seenAt: Long = 0L)
