/*
 * Reads the cover choices from the DAO once, as a suspend function returning a list.
 */
package galvinix.app.backup

import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.LibraryDao

internal class CoverChoicesRead(private val dao: LibraryDao) : suspend () -> List<CoverChoiceEntity> {
    override suspend fun invoke(): List<CoverChoiceEntity> = dao.coverChoicesOnce()
}
