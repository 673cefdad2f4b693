/*
 * Deletes the rating under the row's book key; no other field is used.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.RatingEntity

internal class RatingsTakeOut(private val dao: LibraryDao) : suspend (RatingEntity) -> Unit {
    override suspend fun invoke(it: RatingEntity) {
        dao.deleteRating(it.bookKey)
    }
}
