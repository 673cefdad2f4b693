/*
 * Builds the cross-library "my notes" list. titles merges the per-library key-to-title maps, and
 * rows filters the notes by a folded free-text query. rows then turns the matching notes into
 * cards through BookNotes.cards and labels each card with its book's current or captured title.
 */
package galvinix.app.notes

import galvinix.app.ui.TextSource
import galvinix.app.ui.library.LibraryFilter
import java.time.ZoneId
import java.util.Locale

/**
 * Logique pure de la liste « Mes notes » transverse.
 */
object AllNotes {

    // Les premières bibliothèques de la liste l'emportent : on part de la dernière.
    fun titles(libraries: List<Map<String, String>>): Map<String, String> =
        libraries.reversed().fold(emptyMap<String, String>()) { acc, lib -> acc + lib }

    fun rows(
        notes: List<BookNote>,
        query: String,
        knownTitles: Map<String, String>,
        t: TextSource,
        locale: Locale,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<AllNotesRow> {
        // The query is folded and split on whitespace, so a blank query yields no terms and every
        // note passes.
        val terms = LibraryFilter.fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val filtered = notes.filter { n ->
            val hay = haystack(n, knownTitles[n.bookKey])
            // Each term must appear as a substring somewhere in the folded haystack, in any order.
            terms.all { it in hay }
        }
        // Lets each card be mapped back to its source note by uid.
        val byUid = filtered.associateBy { it.uid }
        val noBook = t.text("my_notes_no_book")
        val cards = BookNotes.cards(filtered, t, locale, zone)
        return cards.map { card ->
            val n = byUid.getValue(card.uid)
            val title = knownTitles[n.bookKey]
            // With no known title and a captured title "Dune", the label is "Dune · " followed by
            // the no-book label. If the captured title is blank, the label is that no-book label
            // alone.
            val label = title
                ?: n.bookTitle.takeIf { it.isNotBlank() }?.let { "$it · $noBook" }
                ?: noBook
            AllNotesRow(
                card = card,
                bookKey = n.bookKey,
                book = label,
                inLibrary = title != null,
                bookTitle = title ?: n.bookTitle,
            )
        }
    }

    /**
     * The search text covers the note's title and text, the current or captured book title, and
     * the authors, joined by spaces and folded like the query.
     */
    private fun haystack(n: BookNote, bookTitle: String?): String =
        LibraryFilter.fold(
            listOf(n.title, n.text, bookTitle ?: n.bookTitle, n.bookAuthors).joinToString(" "),
        )
}
