/*
 * Holds one library's bookmark view and an optional away value; play returns a book reference only
 * when away is null.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.share.Away

data class LibraryBookmarksView(
    val library: LibraryId,
    val view: BookmarksView,
    val away: Away? = null,
) {
    fun play(row: BookmarkRowView): BookRef? =
        if (away == null) BookRef(library, row.bookKey) else null
}
