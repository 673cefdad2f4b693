/*
 * Inserts all of one book's audio files in a single DAO call.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao

internal class FilesPutBack(
    private val dao: LibraryDao,
) : suspend (BookFiles) -> Unit {
    override suspend fun invoke(bookFiles: BookFiles) {
        dao.insertFiles(bookFiles.files)
    }
}
