/*
 * Builds a library row's author line and meta line from the book and its row state, with every
 * phrase looked up through the given TextSource.
 */
package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.ui.TextSource
import galvinix.app.ui.book.RatingText
import galvinix.app.ui.formatDurationShort

/** Text for a library row — pure. */
object RowText {
    fun author(book: BookEntity, t: TextSource): String {
        // Joined authors win unless the result is blank; then a fallback key is used.
        book.authorList.joinToString(", ").takeIf { it.isNotBlank() }?.let { return it }
        // The fallback tells an identified book with no author apart from one never identified.
        return if (book.identified) t.text("library_unknown_author") else t.text("library_unidentified")
    }

    /** Duration plus whatever apply: star rating, own rating, file count, candidates, or progress. */
    fun meta(row: LibraryRow, t: TextSource): String {
        val book = row.book
        // Duration always leads, and each later part is added only when it applies, in this order.
        val parts = mutableListOf(formatDurationShort(book.durationSec))
        RatingText.stars(book, row.rating, t)?.let { parts.add(it) }
        row.ownStars?.let { parts.add(t.text("rating_own_value", it)) }
        if (book.fileCount > 1) parts.add(t.text("library_files", book.fileCount))
        if (!book.identified && book.candidates.isNotEmpty()) {
            parts.add(t.plural("library_candidates", book.candidates.size, book.candidates.size))
        }
        when {
            // Finished beats a fraction, and a fraction of 0.256 shows as 25 because toInt
            // truncates.
            row.progress?.finished == true -> parts.add(t.text("library_finished"))
            row.fraction > 0f -> parts.add(t.text("library_progress", (row.fraction * 100).toInt()))
        }
        return parts.joinToString(" · ")
    }
}
