package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Records that the progress of a book was received rather than made locally,
 * together with the time it was updated.
 */
@Entity(tableName = "received_progress")
data class ReceivedProgressEntity(
    @PrimaryKey val bookKey: String,
    val updatedAt: Long,
) {
    companion object {
        /**
         * IF NOT EXISTS makes this statement a no-op when the table is already present, so it can
         * run repeatedly.
         */
        const val CREATE =
            "CREATE TABLE IF NOT EXISTS `received_progress` (`bookKey` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))"
    }
}
