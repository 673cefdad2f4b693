/*
 * Caches remote libraries' ratings in Room, keyed by library and bookKey, so each book keeps one
 * row per library.
 */
package galvinix.app.share.store

import androidx.room.Entity
import galvinix.app.data.OwnRatingEntity

/** Кеш чужих оценок. */
@Entity(tableName = "remote_own_ratings", primaryKeys = ["library", "bookKey"])
data class RemoteOwnRatingEntity(
    val library: String, val bookKey: String,
    val stars: Int, val at: Long,
) {
    /**
     * The library key is dropped here, so the result no longer records its source.
     */
    fun toLocal() = OwnRatingEntity(bookKey, stars, at)
    companion object {
        fun from(library: String, r: OwnRatingEntity) =
            RemoteOwnRatingEntity(library, r.bookKey, r.stars, r.at)
    }
}
