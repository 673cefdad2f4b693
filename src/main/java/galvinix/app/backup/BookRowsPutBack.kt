/*
 * Restores one book row by upserting it, wrapped in a one-element list for the DAO call.
 */
package galvinix.app.backup

import galvinix.app.data.BookEntity
import galvinix.app.data.LibraryDao

internal class BookRowsPutBack(private val dao: LibraryDao) : suspend (BookEntity) -> Unit {
    override suspend fun invoke(it: BookEntity) {
        dao.upsertBooks(listOf(it))
    }
}
