package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ReceivedProgressEntity

/**
 * Deletes received progress by the row's book key alone; the row's other fields are not read.
 */
internal class ReceivedTakeOut(
    private val dao: LibraryDao,
) : suspend (ReceivedProgressEntity) -> Unit {
    override suspend fun invoke(progress: ReceivedProgressEntity) {
        dao.deleteReceivedProgress(progress.bookKey)
    }
}
