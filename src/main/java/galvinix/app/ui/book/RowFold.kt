package galvinix.app.ui.book

/** Pure, single-source rules for folding a list to its first [limit] rows (limit = 0..10). */
object RowFold {
    /**
     * Limits clamp into 0..10: total 12 with limit 15 shows 10 rows, with row 9 faded. Limit 0
     * with any rows folds to nothing, keeping the header toggle but no bottom button.
     */
    const val MAX_LIMIT = 10
    const val DEFAULT_STOPS = 3
    const val DEFAULT_NOTES = 3

    /** Limit values are clamped to 0..10. */
    fun clamp(limit: Int): Int = limit.coerceIn(0, MAX_LIMIT)

    /** Folding exists only when total exceeds the limit. */
    fun folds(total: Int, limit: Int): Boolean = total > clamp(limit)

    /** How many rows are shown: the clamped limit when folded and not expanded, otherwise all. */
    fun shown(total: Int, limit: Int, expanded: Boolean): Int =
        if (!expanded && folds(total, limit)) clamp(limit) else total

    /** The header action (collapse/expand) exists only when folding does. */
    fun headerToggle(total: Int, limit: Int): Boolean = folds(total, limit)

    /** The fold button requires folding and shown > 0. */
    fun bottomButton(total: Int, limit: Int, expanded: Boolean): Boolean =
        folds(total, limit) && shown(total, limit, expanded) > 0

    /** The last visible (0-based) row is faded while folded. limit=0 has no row. */
    fun fades(index: Int, total: Int, limit: Int, expanded: Boolean): Boolean =
        !expanded && folds(total, limit) && clamp(limit) > 0 && index == clamp(limit) - 1
}
