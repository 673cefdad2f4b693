/*
 * Reads the cover rows from the DAO once and returns the list as it comes.
 */
package galvinix.app.backup

import galvinix.app.data.CoverEntity
import galvinix.app.data.LibraryDao

internal class CoversRead(
    private val dao: LibraryDao
) : suspend () -> List<CoverEntity> {
    override suspend fun invoke(): List<CoverEntity> {
        return dao.allCoversOnce()
    }
}
