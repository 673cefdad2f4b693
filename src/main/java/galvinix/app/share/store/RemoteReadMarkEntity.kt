/*
 * Caches remote libraries' read marks in Room, one row per library and bookKey, converting to and
 * from ReadMarkEntity.
 */
package galvinix.app.share.store

import androidx.room.Entity
import galvinix.app.data.ReadMarkEntity

/** Кеш чужих read-marks. */
@Entity(tableName = "remote_read_marks", primaryKeys = ["library", "bookKey"])
data class RemoteReadMarkEntity(
    val library: String, val bookKey: String,
    val readAt: Long, val deviceId: String,
) {
    /**
     * Copies readAt and deviceId unchanged; only the library key is lost.
     */
    fun toLocal() = ReadMarkEntity(bookKey, readAt, deviceId)
    companion object {
        fun from(library: String, m: ReadMarkEntity) =
            RemoteReadMarkEntity(library, m.bookKey, m.readAt, m.deviceId)
    }
}
