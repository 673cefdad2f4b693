package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.StopEntity

// Deletes a stop row by its id.
internal class StopsTakeOut(private val dao: LibraryDao) : suspend (StopEntity) -> Unit {
    override suspend fun invoke(stop: StopEntity) {
        // Only the id is matched; the stop's other fields are ignored.
        dao.deleteStop(stop.id)
    }
}
