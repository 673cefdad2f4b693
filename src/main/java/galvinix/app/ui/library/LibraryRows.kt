package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.notes.BookNote
import galvinix.app.ui.TextSource

/**
 * Assembles `[LibraryRow]` from progress, read marks, ratings and notes — and derives the
 * sections from it.
 */
object LibraryRows {

    fun of(
        books: List<BookEntity>,
        progress: List<ProgressEntity>,
        marks: List<ReadMarkEntity>,
        ratings: List<RatingEntity> = emptyList(),
        own: List<OwnRatingEntity> = emptyList(),
        notesByKey: Map<String, List<BookNote>> = emptyMap(),
    ): List<LibraryRow> {
        // If two progress entries share a book key, the later one in the list wins.
        val progressByKey = progress.associateBy { it.bookKey }
        // A set, so that checking each book is a fast lookup and duplicate marks collapse.
        val readKeys = marks.mapTo(HashSet()) { it.bookKey }
        val ratingByKey = ratings.associateBy { it.bookKey }
        // If one book has several own ratings, only the later one's stars are kept.
        val ownByKey = own.associate { it.bookKey to it.stars }
        // One row per book, in book order; missing data gives null or false.
        return books.map { book ->
            LibraryRow(
                book = book,
                progress = progressByKey[book.bookKey],
                read = book.bookKey in readKeys,
                rating = ratingByKey[book.bookKey],
                ownStars = ownByKey[book.bookKey],
                hasNotes = notesByKey[book.bookKey].orEmpty().isNotEmpty(),
            )
        }
    }

    /**
     * Everything from the list that shows up on screen: when searching, only matching books;
     * otherwise the full sectioning. We derive the search flag from the query — this way
     * `filterActive` can never diverge from the actual search logic.
     *
     * [t] (optional): when searching, each hit gets a note line — which text line made it match
     * the search.
     */
    fun sections(
        all: List<LibraryRow>,
        query: String,
        view: LibraryView,
        descending: Boolean,
        recentShown: Int,
        recentCollapsed: Boolean,
        notesByKey: Map<String, List<BookNote>> = emptyMap(),
        t: TextSource? = null,
    ): List<LibrarySection> {
        // A blank query shows all rows with the recent settings; searching ignores them.
        if (query.isBlank()) {
            return LibraryOrder.sections(
                all, view, descending,
                recentShown = recentShown,
                recentCollapsed = recentCollapsed,
            )
        }
        val hits = all.mapNotNull { row ->
            val notes = notesByKey[row.book.bookKey].orEmpty()
            // Without a text source, a matching row is kept unchanged and gets no note line.
            if (!LibraryFilter.matches(row.book, query, notes)) null
            else t?.let { row.copy(noteLine = LibraryFilter.noteLine(row.book, query, notes, it)) }
                ?: row
        }
        return LibraryOrder.sections(hits, view, descending, true)
    }
}
