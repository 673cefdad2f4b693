/*
 * Sorts bookmark and row pairs by the bookmark's at value, newest first, by comparing b before a;
 * the row view plays no part.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.BookmarkEntity
import java.util.Comparator

class BookmarksByDateDescending : Comparator<Pair<BookmarkEntity, BookmarkRowView?>> {
    override fun compare(
        a: Pair<BookmarkEntity, BookmarkRowView?>,
        b: Pair<BookmarkEntity, BookmarkRowView?>,
    ): Int = compareValues(b.first.at, a.first.at)
}
