/*
 * Reads the bookmarks from the DAO in one call, as a suspend function returning a list.
 */
package galvinix.app.backup

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.LibraryDao

internal class BookmarksRead(private val dao: LibraryDao) : suspend () -> List<BookmarkEntity> {
    override suspend fun invoke(): List<BookmarkEntity> = dao.allBookmarksOnce()
}
