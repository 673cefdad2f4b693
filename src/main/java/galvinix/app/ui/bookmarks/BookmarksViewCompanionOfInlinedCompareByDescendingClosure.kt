package galvinix.app.ui.bookmarks

import galvinix.app.data.BookmarkEntity
import java.util.Comparator

class BookmarksViewCompanionOfInlinedCompareByDescendingClosure<T> : Comparator<Pair<BookmarkEntity, BookUiRow?>> {
    override fun compare(
        a: Pair<BookmarkEntity, BookUiRow?>,
        b: Pair<BookmarkEntity, BookUiRow?>,
    ): Int = compareValues((b.first).at, (a.first).at)
}
