package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One scanned SAF tree; lastScanAt is null until a scan time is recorded.
 */
@Entity(tableName = "roots")
data class RootEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** SAF tree document URI (content://...). */
    val treeUri: String,
    val displayName: String,
    val lastScanAt: Long? = null,
)
