package galvinix.app.covers

import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.CoverEntity

/** Which online image a book's automatic cover download takes. */
object CoverPolicy {

    /** An image offered online: where it is and which source offers it. */
    data class Image(val url: String, val source: String?)

    /**
     * The image of the confirmed details, or for an identified book without a confirmation the
     * first candidate's image. Null when the book already shows a cover, when there is no image,
     * or when [existing] already holds a cover from that URL.
     */
    fun autoImage(book: BookEntity, confirmation: ConfirmationEntity?, existing: List<CoverEntity>): Image? {
        if (book.coverUri != null) return null
        val image = when {
            confirmation != null -> confirmation.imageUrl?.let { Image(it, confirmation.source) }
            book.identified -> book.candidates.firstNotNullOfOrNull { c -> c.imageUrl?.let { Image(it, c.source) } }
            else -> null
        } ?: return null
        return image.takeIf { existing.none { it.imageUrl == image.url } }
    }
}
