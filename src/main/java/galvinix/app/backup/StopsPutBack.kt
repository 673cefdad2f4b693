package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.StopEntity

// Inserts a stop row, retrying with the id cleared.
internal class StopsPutBack(private val dao: LibraryDao) : suspend (StopEntity) -> Unit {
    override suspend fun invoke(stop: StopEntity) {
        // The fallback copy sets id to 0L and keeps all other fields.
        LoadTables.again(stop, { s: StopEntity -> dao.insertStop(s) }, { s: StopEntity -> s.copy(id = 0L) })
    }
}
