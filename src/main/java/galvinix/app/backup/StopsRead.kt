/*
 * Supplies the DAO's stop rows once, as a suspending function with no arguments.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.StopEntity

internal class StopsRead(
    private val dao: LibraryDao,
) : suspend () -> List<StopEntity> {
    override suspend fun invoke(): List<StopEntity> = dao.allStopsOnce()
}
