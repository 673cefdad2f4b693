package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * "I have already read this book." Records when the book was marked read
 * and [deviceId], the id of the device that made the mark.
 */
@Entity(tableName = "read_marks")
data class ReadMarkEntity(
    @PrimaryKey val bookKey: String,
    val readAt: Long,
    val deviceId: String,
)
