/*
 * Reads the ratings from the DAO once and returns the list.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.RatingEntity

internal class RatingsRead(private val dao: LibraryDao) : suspend () -> List<RatingEntity> {
    override suspend fun invoke(): List<RatingEntity> = dao.ratingsOnce()
}
