/*
 * Fetches the progress rows in one DAO call and hands back that list unchanged.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ProgressEntity

/** Snapshot of every resume position. */
internal class ProgressRead(private val dao: LibraryDao) : suspend () -> List<ProgressEntity> {
    override suspend fun invoke(): List<ProgressEntity> = dao.allProgressOnce()
}
