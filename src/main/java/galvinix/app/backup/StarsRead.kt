/*
 * Reads the own ratings from the DAO once and returns them as a list.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.OwnRatingEntity

internal class StarsRead(
    private val dao: LibraryDao,
) : suspend () -> List<OwnRatingEntity> {
    override suspend fun invoke(): List<OwnRatingEntity> =
        dao.ownRatingsOnce()
}
