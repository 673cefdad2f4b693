package galvinix.app.backup

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.LibraryDao

/**
 * Put-back step for bookmark rows, the counterpart of BookmarksTakeOut.
 */
internal class BookmarksPutBack(private val dao: LibraryDao) : suspend (BookmarkEntity) -> Unit {
    // Inserts through LoadTables.again, with a fallback copy whose id is reset to 0.
    override suspend fun invoke(it: BookmarkEntity) {
        LoadTables.again(it, { b -> dao.insertBookmark(b) }, { b -> b.copy(id = 0) })
    }
}
