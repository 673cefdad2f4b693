/*
 * Orders ratings by book key; rows sharing a key compare equal.
 */
package galvinix.app.backup

import galvinix.app.data.RatingEntity
import java.util.Comparator

class RatingByBook : Comparator<RatingEntity> {
    override fun compare(a: RatingEntity, b: RatingEntity): Int =
        compareValues(a.bookKey, b.bookKey)
}
