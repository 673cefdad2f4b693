/*
 * Deletes the read mark stored under the row's book key; its other fields play no part.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ReadMarkEntity

internal class ReadMarksTakeOut(
    private val dao: LibraryDao,
) : suspend (ReadMarkEntity) -> Unit {
    override suspend fun invoke(readMark: ReadMarkEntity) {
        dao.deleteReadMark(readMark.bookKey)
    }
}
