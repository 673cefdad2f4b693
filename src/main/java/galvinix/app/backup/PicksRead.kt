/*
 * Gets the confirmations through one DAO call and returns them as a list, with no filtering here.
 */
package galvinix.app.backup

import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.LibraryDao

/** Snapshot of every listening confirmation. */
internal class PicksRead(private val dao: LibraryDao) : suspend () -> List<ConfirmationEntity> {
    override suspend fun invoke(): List<ConfirmationEntity> = dao.confirmationsOnce()
}
