package galvinix.app.ui.bookmarks

import galvinix.app.data.BookmarkEntity
import java.util.Comparator

class BookmarksViewCompanionOfLambdaInlinedSortedByClosure13x1<T> : Comparator<Pair<BookmarkEntity, BookUiRow?>> {
    override fun compare(
        a: Pair<BookmarkEntity, BookUiRow?>,
        b: Pair<BookmarkEntity, BookUiRow?>,
    ): Int = compareValues((a.first).positionMs, (b.first).positionMs)
}
