package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One row per book a description fetch was attempted for, with the time of the attempt. */
@Entity(tableName = "description_attempts")
data class DescriptionAttemptEntity(
    @PrimaryKey val bookKey: String,
    val at: Long
)
