/*
 * Deletes by the book's key, passed as a one-item list; the files list goes unread.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao

internal class FilesTakeOut(
    private val dao: LibraryDao,
) : suspend (BookFiles) -> Unit {
    override suspend fun invoke(bookFiles: BookFiles) {
        dao.deleteFiles(listOf(bookFiles.key))
    }
}
