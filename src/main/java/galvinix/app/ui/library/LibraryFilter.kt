package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.notes.BookNote
import galvinix.app.notes.BookNotes
import galvinix.app.notes.NoteMatch
import galvinix.app.ui.TextSource
import java.text.Normalizer
import java.util.Locale

/**
 * The Library's search filter — diacritics folded off, lowercased, and matched against every word
 * of the query.
 *
 * [notes] widens the haystack to the book's own notes, so a search for "quantum" finds the book
 * that merely *mentions* it in a note. The listing line those hits carry is [noteLine].
 */
object LibraryFilter {

    /**
     * Every query word must occur as a substring of the folded text, so "quan" finds "quantum"; a
     * blank query matches all.
     */
    fun matches(book: BookEntity, query: String, notes: List<BookNote> = emptyList()): Boolean {
        val words = words(query)
        if (words.isEmpty()) return true
        // The leading space keeps a note's first word from fusing with the end of the previous
        // field.
        val haystack =
            fold(haystack(book) + notes.joinToString("") { " " + it.title + " " + it.text })
        return words.all { it in haystack }
    }

    /**
     * The note line for a book that matched the query only through its notes — "My notes in …".
     * Null when the query or the notes are empty, when the book already matched by its own
     * metadata, or when the query matched no note either.
     */
    fun noteLine(book: BookEntity, query: String, notes: List<BookNote>, t: TextSource): String? {
        val words = words(query)
        // Checked without notes, so only a metadata match suppresses the line.
        if (words.isEmpty() || notes.isEmpty() || matches(book, query)) return null
        val m = BookNotes.match(notes, words) ?: return null
        return if (m.title.untitled) t.text("my_notes_in_untitled", m.snippet)
        else t.text("my_notes_in_titled", m.title.text, m.snippet)
    }

    /**
     * Folded like the haystack, so "Łódź" becomes "lodz"; repeated spaces leave empty pieces,
     * dropped here.
     */
    private fun words(query: String) = fold(query).split(' ').filter { it.isNotEmpty() }

    private fun haystack(b: BookEntity) = listOfNotNull(
        b.title, b.subtitle, b.authors, b.narrators, b.series, b.description, b.location,
    ).joinToString(" ")

    /** NFD-strip the combining marks, map a few letters NFD has no decomposition for, lowercase. */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(marks, "")
            .replace('ł', 'l')
            .replace('Ł', 'L')
            .lowercase()

    private val marks = "\\p{M}+".toRegex()
}
