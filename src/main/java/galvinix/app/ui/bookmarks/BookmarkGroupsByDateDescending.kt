/*
 * Compares groups of bookmark and row pairs, keyed by string, by the largest bookmark at value in
 * each group's list.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.BookmarkEntity
import java.util.Comparator

// Orders groups by their most recent bookmark, newest first.
class BookmarkGroupsByDateDescending :
    Comparator<Map.Entry<String, List<Pair<BookmarkEntity, BookmarkRowView?>>>> {
    override fun compare(
        a: Map.Entry<String, List<Pair<BookmarkEntity, BookmarkRowView?>>>,
        b: Map.Entry<String, List<Pair<BookmarkEntity, BookmarkRowView?>>>,
    ): Int {
        // Groups must be non-empty, because maxOf throws on an empty list.
        val bLatest = b.value.maxOf { (bm, _) -> bm.at }
        val aLatest = a.value.maxOf { (bm, _) -> bm.at }
        // Passing b's latest before a's reverses the natural order, so a group whose latest
        // bookmark is newer sorts first.
        return compareValues(bLatest, aLatest)
    }
}
