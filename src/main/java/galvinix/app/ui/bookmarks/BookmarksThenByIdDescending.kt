/*
 * Wraps another bookmark comparator and settles its ties by bookmark id, with the higher id first.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.BookmarkEntity
import java.util.Comparator

class BookmarksThenByIdDescending(private val previous: Comparator<Pair<BookmarkEntity, BookmarkRowView?>>) :
    Comparator<Pair<BookmarkEntity, BookmarkRowView?>> {
    override fun compare(
        a: Pair<BookmarkEntity, BookmarkRowView?>,
        b: Pair<BookmarkEntity, BookmarkRowView?>,
    ): Int {
        val top = previous.compare(a, b)
        // For example, two bookmarks at the same position with ids 3 and 7 sort 7 before 3.
        return if (top != 0) top else compareValues(b.first.id, a.first.id)
    }
}
