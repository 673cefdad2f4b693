/*
 * Restores one own star rating by upserting it through the DAO unchanged.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.OwnRatingEntity

internal class StarsPutBack(
    private val dao: LibraryDao,
) : suspend (OwnRatingEntity) -> Unit {
    override suspend fun invoke(rating: OwnRatingEntity) {
        dao.upsertOwnRating(rating)
    }
}
