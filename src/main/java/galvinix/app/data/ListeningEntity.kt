/*
 * Room table of listening totals, one row per device and day.
 */
package galvinix.app.data

import androidx.room.Entity

// Listening time, per device per day, in milliseconds.
@Entity(tableName = "listening_days", primaryKeys = ["deviceId", "day"])
data class ListeningEntity(
    val deviceId: String,
    val day: String,
    val ms: Long,
) {
    companion object {
        /**
         * Raw SQL matching the entity's columns and composite key; IF NOT EXISTS lets it run again
         * without error.
         */
        const val CREATE =
            "CREATE TABLE IF NOT EXISTS `listening_days` (" +
                "`deviceId` TEXT NOT NULL, `day` TEXT NOT NULL, `ms` INTEGER NOT NULL, " +
                "PRIMARY KEY(`deviceId`, `day`))"
    }
}
