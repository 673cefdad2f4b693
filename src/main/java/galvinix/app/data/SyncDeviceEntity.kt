package galvinix.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Another installation heard from by sync. */
@Entity(tableName = "sync_devices")
data class SyncDeviceEntity(
    @PrimaryKey val deviceId: String,
    /** Display label; the device is identified by [deviceId], not by this. */
    val name: String,
    /** Last local time this installation was recognized. */
    val seenAt: Long,
    /** Last time this installation's sync file was seen exported; 0 when never. */
    @ColumnInfo(defaultValue = "0")
    val fileExportedAt: Long = 0L,
    /** Last time this installation was recognized while importing its sync file; 0 when never. */
    @ColumnInfo(defaultValue = "0")
    val fileSeenAt: Long = 0L,
)
