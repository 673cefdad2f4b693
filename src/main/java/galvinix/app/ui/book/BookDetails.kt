/*
 * Turns a stored book, its audio files, root path, chapter count and optional identification
 * record into an ordered list of labelled detail rows. Every value passes through the local add
 * helper, which drops null or blank values, trims the rest and labels each row "detail_" plus its
 * key.
 */
package galvinix.app.ui.book

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.ui.formatDurationShort

/** Pure book-details → rows mapping; blank values produce no row. */
object BookDetails {

    data class Row(val key: String, val label: String, val value: String)

    fun rows(
        book: BookEntity,
        files: List<AudioFileEntity>,
        rootPath: String?,
        chapters: Int,
        confirmation: ConfirmationEntity?,
    ): List<Row> {
        val src = BookSource.of(book, files, rootPath)
        val out = mutableListOf<Row>()
        fun add(key: String, value: String?) {
            if (!value.isNullOrBlank()) out += Row(key, "detail_$key", value.trim())
        }
        add("title", book.title)
        add("subtitle", book.subtitle)
        add("authors", book.authorList.joinToString(", "))
        add("narrators", book.narratorList.joinToString(", "))
        /**
         * Series "Saga" with sequence "2" gives "Saga #2"; a blank or missing sequence leaves just
         * "Saga".
         */
        add("series", book.series?.let {
            it + (book.sequence?.takeIf { seq -> seq.isNotBlank() }?.let { seq -> " #$seq" } ?: "")
        })
        add("year", book.year)
        add("language", book.language)
        add("form", book.form)
        add("duration", formatDurationShort(book.durationSec))
        /**
         * A chapter count of zero or less adds no row.
         */
        add("chapters", chapters.takeIf { it > 0 }?.toString())
        add("description", book.description)
        add("location", src.location)
        /**
         * A single-file book gets no files row; otherwise the names appear one per line.
         */
        add("files", if (src.singleFile) null else src.files.joinToString("\n"))
        add(
            "identified_by", confirmation?.let {
                listOfNotNull(it.source, it.url).joinToString(" · ")
            },
        )
        return out
    }
}
