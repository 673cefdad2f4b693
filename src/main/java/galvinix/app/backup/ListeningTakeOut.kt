/*
 * Deletes listening time keyed by the pair of device id and day; the ms field is not used.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.ListeningEntity

internal class ListeningTakeOut(
    private val dao: LibraryDao,
) : suspend (ListeningEntity) -> Unit {
    override suspend fun invoke(listening: ListeningEntity) {
        dao.deleteListening(listening.deviceId, listening.day)
    }
}
