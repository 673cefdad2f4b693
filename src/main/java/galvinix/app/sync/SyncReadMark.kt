package galvinix.app.sync

import kotlinx.serialization.Serializable

// Marks a book as read at [readAt]; deviceId defaults to "" when absent.
@Serializable
data class SyncReadMark(val bookKey: String, val readAt: Long, val deviceId: String = "")
