package galvinix.app.notes

import galvinix.app.ui.bookmarks.BookmarkView
import java.time.ZoneId
import java.util.Locale

// File name and text for exporting a book's notes.
object NotesFile {
    // Longest file name, not counting the ".txt" extension.
    private const val STEM_MAX = 120

    // "<book title> — <word>.txt", with forbidden characters replaced by "_" and the book title cut so the
    // name stays within STEM_MAX, without splitting a surrogate pair.
    fun name(bookTitle: String, word: String): String {
        val head = forbidden.replace(bookTitle, "_").trim()
        val tail = " \u2014 ${forbidden.replace(word, "_")}"
        // With word "Notes" the tail is 8 chars, leaving 112 for the title; once the tail reaches
        // 120 the title is dropped and the word itself is never cut.
        val room = (STEM_MAX - tail.length).coerceAtLeast(0)
        val title = head
            .let { if (it.length <= room) it else it.substring(0, if (room > 0 && it[room - 1].isHighSurrogate()) room - 1 else room).trimEnd() }
        // trim removes the tail's leading space when the title is empty.
        return "$title$tail.txt".trim()
    }

    // The book's title and authors, then each note in the reverse of BookNotes.ordered: its title if it has
    // one, its date and its text with line endings turned into '\n'.
    fun text(bookTitle: String, bookAuthors: String, notes: List<BookNote>, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String {
        val text = StringBuilder()
        text.append(bookTitle).append('\n').append(bookAuthors).append("\n\n")
        for (note in BookNotes.ordered(notes).reversed()) {
            val title = note.title.trim()
            if (title.isNotEmpty()) text.append(title).append('\n')
            text.append(BookmarkView.shortDate(note.changedAt, locale, zone)).append('\n')
            // CRLF goes first so it becomes one '\n', not two.
            text.append(note.text.replace("\r\n", "\n").replace('\r', '\n')).append("\n\n")
        }
        return "$text"
    }

    // Characters not allowed in file names.
    private val forbidden = Regex("[/\\\\:*?\"<>|\\p{Cntrl}]")
}
