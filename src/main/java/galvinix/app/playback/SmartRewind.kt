package galvinix.app.playback

/**
 * Given how long playback was paused, how far back to rewind on resume.
 */
object SmartRewind {
    /**
     * Upper bounds are exclusive, e.g. exactly 10_000 ms paused rewinds 5_000.
     */
    fun rewindMs(pausedForMs: Long): Long = when {
        pausedForMs <  10_000L          -> 0L
        pausedForMs <  60_000L          -> 5_000L
        pausedForMs < 10 * 60_000L      -> 15_000L
        pausedForMs < 60 * 60_000L      -> 30_000L
        else                            -> 60_000L
    }
}
