/*
 * Reads the listening rows from the DAO once, returning them as a list.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ListeningEntity

internal class ListeningRead(
    private val dao: LibraryDao,
) : suspend () -> List<ListeningEntity> {
    override suspend fun invoke(): List<ListeningEntity> = dao.listeningOnce()
}
