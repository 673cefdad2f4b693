package galvinix.app.ui.player

import kotlin.math.abs

/**
 * A new bookmark mustn't sit within a second of one already noted — a doubled tap on the button
 * names no new place in the book. Millisecond exact would let a run of near-identical timestamps
 * through; identical is merely the degenerate case.
 */
object BookmarkRule {
    const val SAME_PLACE_MS = 1000L

    /**
     * The bound is inclusive: marks exactly 1000 ms apart count as one place. An empty list never
     * holds a duplicate.
     */
    fun isDuplicate(existing: List<Long>, positionMs: Long): Boolean =
        existing.any { abs(it - positionMs) <= SAME_PLACE_MS }

    /** The bookmark at [positionMs]'s place, if it's already noted. */
    fun <T> samePlace(existing: List<T>, positionMs: Long, position: (T) -> Long): T? =
        existing.firstOrNull { abs(position(it) - positionMs) <= SAME_PLACE_MS }
}
