/*
 * Deletes the book stored under this row's key; only bookKey is taken from the row.
 */
package galvinix.app.backup

import galvinix.app.data.BookEntity
import galvinix.app.data.LibraryDao

internal class BookRowsTakeOut(private val dao: LibraryDao) : suspend (BookEntity) -> Unit {
    override suspend fun invoke(it: BookEntity) {
        dao.deleteBook(it.bookKey)
    }
}
