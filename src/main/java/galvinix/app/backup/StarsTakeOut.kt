/*
 * Deletes one book's own star rating through the DAO.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.OwnRatingEntity

internal class StarsTakeOut(
    private val dao: LibraryDao,
) : suspend (OwnRatingEntity) -> Unit {
    override suspend fun invoke(rating: OwnRatingEntity) {
        // Keyed by bookKey alone; stars and at go unused.
        dao.deleteOwnRating(rating.bookKey)
    }
}
