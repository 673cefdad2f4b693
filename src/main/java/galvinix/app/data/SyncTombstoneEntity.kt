package galvinix.app.data

import androidx.room.Entity

/**
 * A local decision not to keep one synced item, keyed by [kind] and [id], so
 * that a later import does not bring the removed item back.
 */
@Entity(tableName = "sync_tombstones", primaryKeys = ["kind", "id"])
data class SyncTombstoneEntity(
    val kind: String,
    val id: String,
    val at: Long,
)
