/*
 * Sorts bookmark and row pairs by the bookmark's positionMs in ascending order, so earlier
 * positions come first; the row view is ignored.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.BookmarkEntity
import java.util.Comparator

class BookmarksByPosition : Comparator<Pair<BookmarkEntity, BookmarkRowView?>> {
    override fun compare(
        a: Pair<BookmarkEntity, BookmarkRowView?>,
        b: Pair<BookmarkEntity, BookmarkRowView?>,
    ): Int = compareValues(a.first.positionMs, b.first.positionMs)
}
