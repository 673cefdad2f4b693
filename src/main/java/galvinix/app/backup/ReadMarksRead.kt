/*
 * Reads the read marks from the DAO in one call and returns them.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ReadMarkEntity

internal class ReadMarksRead(
    private val dao: LibraryDao,
) : suspend () -> List<ReadMarkEntity> {
    override suspend fun invoke(): List<ReadMarkEntity> =
        dao.readMarksOnce()
}
