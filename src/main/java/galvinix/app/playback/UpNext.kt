package galvinix.app.playback

import galvinix.app.library.BookRef

/**
 * The "next up" book, resolved and ready to show. [fraction] fills over the
 * last 10 seconds of [remainingMs].
 */
data class UpNext(
    val ref: BookRef,
    val title: String,
    val authors: String,
    val coverUri: String?,
    val fromQueue: Boolean,
    val seriesLabel: String?,
    val startsAt: Long,
    val remainingMs: Long = 0,
) {
    /**
     * Rounds up, e.g. 1_001 ms shows 2 seconds and 0 ms shows 0.
     */
    val seconds: Int get() = ((remainingMs + 999) / 1000).toInt()
    val fraction: Float
        get() = 1f - (remainingMs.toFloat() / BookQueue.ANNOUNCE_MS).coerceIn(0f, 1f)
}
