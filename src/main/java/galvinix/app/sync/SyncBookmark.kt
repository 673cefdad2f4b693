package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * Wire-format snapshot of a bookmark for sync pushes and pulls.
 * Bound to its book through `bookKey` and identified by `uid`.
 */
@Serializable
data class SyncBookmark(
    val uid: String,
    val bookKey: String,
    val positionMs: Long,
    val note: String? = null,
    val at: Long = 0L,
    val noteAt: Long = 0L,
    val deviceId: String = "",
)
