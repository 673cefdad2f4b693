/*
 * Builds one library's bookmark screen as a flow that rebuilds whenever the query settings, the
 * bookmarks, the book list or the reach emits, starting only after all four have emitted once. The
 * books value is unused; it only triggers a rebuild, while booksWithFilesOnce supplies the book
 * data. The away value comes from LibraryReach.away applied to the latest reach.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.library.Library
import galvinix.app.share.LibraryReach
import galvinix.app.share.Reach
import galvinix.app.share.reach
import galvinix.app.ui.TextSource
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

object LibraryBookmarks {
    data class Asked(val query: String, val byDate: Boolean, val deviceNames: Map<String, String>)

    /**
     * The locale function is called on every rebuild, so a locale change shows up at the next
     * emission; zone defaults to the system zone.
     */
    fun of(
        library: Library,
        asked: Flow<Asked>,
        t: TextSource,
        locale: () -> Locale,
        reach: Flow<Reach> = reach(library),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Flow<LibraryBookmarksView> = combine(
        asked,
        library.marks.allBookmarks(),
        library.books.books(),
        reach,
    ) { a, marks, _, r ->
        LibraryBookmarksView(
            library = library.id,
            view = BookmarksView.of(
                marks, library.books.booksWithFilesOnce(),
                a.query, a.byDate, a.deviceNames, t, locale(), zone,
            ),
            away = LibraryReach.away(r),
        )
    }
}
