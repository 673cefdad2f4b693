package galvinix.app.playback

import galvinix.app.data.PlayableChapter

// What the seek bar spans: the current chapter in chapterized media, the whole
// book otherwise (no current chapter, or a book with a single chapter)
data class SeekScope(val startMs: Long, val endMs: Long) {
    /**
     * Clamped so a reversed scope acts as empty instead of negative.
     */
    val lengthMs: Long get() = (endMs - startMs).coerceAtLeast(0L)

    /**
     * For example, a scope of 60000..120000 at position 90000 gives 0.5. An empty scope gives 0.
     */
    fun fraction(positionMs: Long): Float =
        if (lengthMs == 0L) 0f else ((positionMs - startMs).toFloat() / lengthMs).coerceIn(0f, 1f)

    fun positionAt(fraction: Float): Long {
        // Clamp a margin before the end so seeking to the end stays inside the scope
        val last = (endMs - END_MARGIN_MS).coerceAtLeast(startMs)
        // For example, with a scope of 0..60000 and a fraction of 1, the target is 60000, which is
        // clamped to 59000.
        val target = startMs + (fraction.coerceIn(0f, 1f) * lengthMs).toLong()
        return target.coerceIn(startMs, last)
    }

    companion object {
        const val END_MARGIN_MS = 1000L

        /**
         * A single chapter spans the whole book, so it is treated like unchaptered media.
         */
        fun of(state: PlayerState): SeekScope {
            val chapter = state.chapter
            return if (state.chapters.size >= 2 && chapter != null)
                SeekScope(chapter.startMs, chapter.endMs)
            else SeekScope(0L, state.durationMs)
        }
    }
}
