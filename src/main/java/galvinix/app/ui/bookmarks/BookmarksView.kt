package galvinix.app.ui.bookmarks

import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ChapterList
import galvinix.app.data.PlayableChapter
import galvinix.app.ui.TextSource
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.Serializable

/** How to derive the list shown on the Bookmarks tab from what's stored and what's typed into the search box. */
@Serializable
data class BookmarksView(
    val summary: String,
    // Bookmarks grouped by book, for the default view.
    val groups: List<BookmarkGroupView>,
    // A flat, date-ordered list used in place of the groups when the user asks to order by date.
    val flat: List<BookmarkRowView>,
    // Shown when there is nothing to list, either no bookmarks at all or none matching the search.
    val empty: String?,
    // Whether the rows are ordered by date rather than grouped by book.
    val byDate: Boolean = false,
) {
    companion object {
        /** Builds the tab's content from every bookmark and book in the library. */
        fun of(
            bookmarks: List<BookmarkEntity>,
            books: List<BookWithFiles>,
            query: String,
            byDate: Boolean,
            deviceNames: Map<String, String>,
            t: TextSource,
            locale: Locale,
            zone: ZoneId = ZoneId.systemDefault(),
        ): BookmarksView {
            // If two books share a bookKey, the later one in the list wins.
            val byKey = books.associateBy { it.book.bookKey }
            // Bookmarks whose book is no longer in the library are dropped here, which is what
            // makes the getValue lookups below unable to throw.
            val here = bookmarks.filter { it.bookKey in byKey }
            val words = BookmarkSearch.words(query)

            // The chapter list is only built for the books that actually have bookmarks,
            // and each just once however many bookmarks it holds.
            val chapters = HashMap<String, List<PlayableChapter>>()
            // Each row stays paired with its bookmark so the sorting and grouping below can still
            // read the stored fields.
            val found = here.mapNotNull { bookmark ->
                val book = byKey.getValue(bookmark.bookKey)
                val chapter = BookmarkView.chapterOf(
                    chapters.getOrPut(bookmark.bookKey) { ChapterList.of(book) }, bookmark.positionMs,
                )
                if (!BookmarkSearch.matches(words, listOfNotNull(bookmark.note, chapter, book.book.title, book.book.authors))) {
                    null
                } else {
                    bookmark to BookmarkView.row(bookmark, book, chapter, words, deviceNames, locale, zone)
                }
            }

            // Bookmarks of removed books don't count, so if only those exist the tab says there
            // are none rather than that nothing matched.
            val empty = when {
                here.isEmpty() -> t.text("bookmarks_empty")
                found.isEmpty() -> t.text("bookmarks_no_match")
                else -> null
            }
            // Counts only books with at least one matching bookmark, e.g. five matches spread over
            // two books give a count of two.
            val bookCount = found.map { it.first.bookKey }.distinct().size
            val summary = "${t.plural("bookmarks_count", found.size, found.size)} ${t.plural("bookmarks_in_books", bookCount, bookCount)}"

            if (byDate) {
                val flat = found
                    .sortedWith(
                        BookmarksThenByIdDescending(
                            BookmarksByDateDescending(),
                        ),
                    )
                    .map { (_, row) -> row }
                // Exactly one of groups and flat is filled, never both.
                return BookmarksView(summary, groups = emptyList(), flat = flat, empty = empty, byDate = true)
            }

            val groups = found.groupBy { it.first.bookKey }
                .entries
                .sortedWith(BookmarkGroupsByDateDescending())
                .map { (bookKey, rows) ->
                    val book = byKey.getValue(bookKey).book
                    val count = t.plural("bookmarks_count", rows.size, rows.size)
                    BookmarkGroupView(
                        bookKey = bookKey,
                        title = book.title,
                        subtitle = if (book.authors.isBlank()) count else "${book.authors} · $count",
                        // Position order, so a group reads straight through like the book does.
                        rows = rows.sortedWith(BookmarksByPosition()).map { (_, row) -> row },
                    )
                }
            return BookmarksView(summary, groups = groups, flat = emptyList(), empty = empty)
        }
    }
}
