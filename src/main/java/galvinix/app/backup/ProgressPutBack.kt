/*
 * Restores one resume position by upserting its row through the DAO.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ProgressEntity

internal class ProgressPutBack(private val dao: LibraryDao) : suspend (ProgressEntity) -> Unit {
    override suspend fun invoke(it: ProgressEntity) {
        dao.upsertProgress(it)
    }
}
