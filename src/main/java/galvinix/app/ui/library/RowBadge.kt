package galvinix.app.ui.library

import galvinix.app.data.BookEntity

/** A small status tag on a row — drawn from how safely the book is identified. */
enum class RowBadge {
    UNIDENTIFIED, UNCERTAIN;

    companion object {
        /** No badge at all when the library isn't editable. */
        fun of(book: BookEntity, editable: Boolean): RowBadge? =
            if (editable) of(book) else null

        fun of(book: BookEntity): RowBadge? = when {
            // Checked first, so an unidentified book shows UNIDENTIFIED whatever its confidence.
            !book.identified -> RowBadge.UNIDENTIFIED
            // Any confidence other than exactly "CONFIRMED" or "HIGH" is flagged.
            book.confidence != "CONFIRMED" && book.confidence != "HIGH" -> RowBadge.UNCERTAIN
            else -> null
        }
    }
}
