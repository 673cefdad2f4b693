package galvinix.app.ui.library

/**
 * What a landscape tablet shows: the book beside a narrow list, the book beside a wider one, or
 * the shelf as a grid of covers. A stored "PREVIEW" value is read as [BOOK_WIDE].
 */
enum class LandscapeLayout {
    /** The book, beside a narrow list. */
    BOOK,
    /** The book, beside a wider list. */
    BOOK_WIDE,
    /** The shelf as a grid of covers. */
    CARDS;

    companion object {
        val DEFAULT = BOOK

        /**
         * An exact name wins; a stored "PREVIEW" becomes BOOK_WIDE, and null or any unknown name
         * falls back to BOOK.
         */
        fun parse(name: String?): LandscapeLayout =
            entries.firstOrNull { it.name == name }
                ?: if (name == "PREVIEW") BOOK_WIDE else DEFAULT
    }
}
