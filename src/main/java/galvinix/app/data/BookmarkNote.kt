package galvinix.app.data

/** Bookmark-snippet save normalization: trimmed and capped at [MAX] characters.
 *  Blank after trimming -> null, so there's no such thing as an empty label. */
object BookmarkNote {
    const val MAX = 500

    /**
     * Trimming again after the cut drops spaces left exposed at MAX.
     */
    fun clean(note: String?): String? =
        note?.trim()?.take(MAX)?.trimEnd()?.takeIf(String::isNotEmpty)
}
