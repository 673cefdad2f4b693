/*
 * Restores one rating by upserting it through the DAO, as a suspend function value.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.RatingEntity

internal class RatingsPutBack(
    private val dao: LibraryDao,
) : suspend (RatingEntity) -> Unit {
    override suspend fun invoke(rating: RatingEntity) {
        dao.upsertRating(rating)
    }
}
