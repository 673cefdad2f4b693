package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * Playback progress and settings one device holds for a book.
 *
 * The position, the speed and the equalizer each carry their own
 * timestamp ([updatedAt], [speedAt], [equalizerAt]).
 */
@Serializable
data class SyncProgress(
    val bookKey: String,
    val positionMs: Long,
    val updatedAt: Long, // when this position was recorded
    val finished: Boolean = false,
    val speed: Float? = null,
    val speedAt: Long = 0L, // when the speed was last changed
    val lastPlayedAt: Long? = null, // when the book was last played
    val equalizer: String? = null,
    val equalizerAt: Long = 0L, // when the equalizer was last changed
)
