/*
 * Deletes a bookmark by its id, not by its book key, so only that id is matched.
 */
package galvinix.app.backup

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.LibraryDao

internal class BookmarksTakeOut(private val dao: LibraryDao) : suspend (BookmarkEntity) -> Unit {
    override suspend fun invoke(it: BookmarkEntity) {
        dao.deleteBookmark(it.id)
    }
}
