/*
 * Reads the received progress rows once through the DAO and returns that list without change.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ReceivedProgressEntity

internal class ReceivedRead(
    private val dao: LibraryDao,
) : suspend () -> List<ReceivedProgressEntity> {
    override suspend fun invoke(): List<ReceivedProgressEntity> =
        dao.receivedProgressOnce()
}
