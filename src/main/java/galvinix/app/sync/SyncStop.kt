package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * One playback position of a book, recorded by a device at a point in time.
 */
@Serializable
data class SyncStop(
    val bookKey: String,
    val positionMs: Long,
    val chapterIndex: Int = 0,
    val at: Long,
    val deviceId: String,
    val settled: Boolean = true,
) {
    /** Identifies this stop by device, time and book (`{deviceId}|{at}|{bookKey}`). */
    val id: String get() = id(deviceId, at, bookKey)

    /**
     * Lets an id be built from the three fields without a stop instance; for example id("a", 5,
     * "b") gives "a|5|b".
     */
    companion object {
        /** The single stop-id format, so every caller builds ids the same way. */
        fun id(deviceId: String, at: Long, bookKey: String): String =
            "$deviceId|$at|$bookKey"
    }
}
