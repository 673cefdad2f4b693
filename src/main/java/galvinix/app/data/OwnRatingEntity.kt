package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** The user's own stars for a book, set at [at]. */
@Serializable
@Entity(tableName = "own_ratings")
data class OwnRatingEntity(
    @PrimaryKey val bookKey: String,
    val stars: Int,
    val at: Long,
) {
    companion object {
        /** Most stars a book can get. */
        const val MAX = 5

        /** [stars] brought within 1..[MAX]; null for none or fewer than one. */
        fun clean(stars: Int?): Int? = stars?.takeIf { it > 0 }?.coerceAtMost(MAX)
    }
}
