package galvinix.app.share.store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import galvinix.app.data.StopEntity

/**
 * A stop from a shared library, kept apart from the local [StopEntity] timeline and converted
 * back to a [StopEntity] with [toLocal]. Indexed on (library, bookKey).
 */
@Entity(tableName = "remote_stops", indices = [Index("library", "bookKey")])
data class RemoteStopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val library: String,
    val bookKey: String,
    val positionMs: Long,
    val chapterIndex: Int,
    val at: Long,
    val deviceId: String,
    val settled: Boolean,
) {
    /**
     * The library is dropped, and the id is this table's own row id; `from` never copies the local
     * id, so a round trip changes it.
     */
    fun toLocal() = StopEntity(id, bookKey, positionMs, chapterIndex, at, deviceId, settled)
    companion object {
        // The id stays 0, so Room assigns a fresh row id on insert.
        fun from(library: String, s: StopEntity) = RemoteStopEntity(
            library = library, bookKey = s.bookKey, positionMs = s.positionMs,
            chapterIndex = s.chapterIndex, at = s.at, deviceId = s.deviceId, settled = s.settled,
        )
    }
}
