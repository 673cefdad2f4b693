package galvinix.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Where a book was left: the position in its stitched timeline, when it was
 * recorded, and the playback settings kept with it.
 *
 * [speedAt] and [equalizerAt] stamp the last change of [speed] and
 * [equalizer], so each setting is merged last-writer-wins on its own.
 */
@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey val bookKey: String,
    val positionMs: Long,
    /** When this position was recorded. */
    val updatedAt: Long,
    val speed: Float? = null,
    val finished: Boolean = false,
    /** When the book was last played. */
    val lastPlayedAt: Long? = null,
    @ColumnInfo(defaultValue = "0") val speedAt: Long = 0,
    val equalizer: String? = null,
    @ColumnInfo(defaultValue = "0") val equalizerAt: Long = 0,
)
