/*
 * Orders own ratings by book key; two rows with the same key compare equal.
 */
package galvinix.app.backup

import galvinix.app.data.OwnRatingEntity
import java.util.Comparator

class OwnRatingByBook : Comparator<OwnRatingEntity> {
    override fun compare(a: OwnRatingEntity, b: OwnRatingEntity): Int =
        compareValues(a.bookKey, b.bookKey)
}
