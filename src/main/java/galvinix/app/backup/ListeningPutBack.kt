/*
 * Restores listening time by setting the row's ms for its device id and day through setListening.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ListeningEntity

internal class ListeningPutBack(
    private val dao: LibraryDao,
) : suspend (ListeningEntity) -> Unit {
    override suspend fun invoke(listening: ListeningEntity) {
        dao.setListening(listening.deviceId, listening.day, listening.ms)
    }
}
