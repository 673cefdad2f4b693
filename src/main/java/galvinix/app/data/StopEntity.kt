package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One recorded playback position in a book: where it stopped, in which
 * chapter, when, and on which device. [settled] marks a stop written once
 * the listening position had settled, as opposed to a provisional one.
 *
 * [bookKey] is the stable book identity; [deviceId] records which device a
 * stop came from.
 */
@Entity(tableName = "stops", indices = [Index("bookKey")])
data class StopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    val positionMs: Long,
    val chapterIndex: Int,
    val at: Long,
    val deviceId: String,
    val settled: Boolean,
)
