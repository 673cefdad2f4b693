package galvinix.app.share.store

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Все сохранённые FD-шары (уникальный discoveryId `library`). */
@Entity(tableName = "remote_libraries")
data class RemoteLibraryEntity(
    @PrimaryKey val library: String,   // discoveryId удалённого fdr
    val name: String,                 // имя из fdr TXT-записи
    val host: String,
    val port: Int,
    val fingerprint: String,
    val seenAt: Long,
    val revision: Long
)
