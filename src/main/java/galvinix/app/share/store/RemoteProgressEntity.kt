package galvinix.app.share.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import galvinix.app.data.ProgressEntity

/** Кеш прогресса удалённой библиотеки — изоляция от локального `progress`. */
@Entity(tableName = "remote_progress", primaryKeys = ["library", "bookKey"])
data class RemoteProgressEntity(
    val library: String,
    val bookKey: String,
    val positionMs: Long,
    val updatedAt: Long,
    val speed: Float? = null,
    val finished: Boolean = false,
    val lastPlayedAt: Long? = null,
    // LWW скорости: те же поля, что и в ProgressEntity.
    @ColumnInfo(defaultValue = "0") val speedAt: Long = 0,
    // LWW эквалайзера — зеркало ProgressEntity (см. там).
    val equalizer: String? = null,
    @ColumnInfo(defaultValue = "0") val equalizerAt: Long = 0,
) {
    /**
     * Arguments are positional and several are Long, so reordering ProgressEntity fields would
     * still compile but swap values; keep both orders matching.
     */
    fun toLocal() = ProgressEntity(
        bookKey, positionMs, updatedAt, speed, finished, lastPlayedAt, speedAt, equalizer, equalizerAt
    )
    companion object {
        // Prefixing library lets the same bookKey exist once for each library without overwriting
        // another's row.
        fun from(library: String, p: ProgressEntity) = RemoteProgressEntity(
            library, p.bookKey, p.positionMs, p.updatedAt, p.speed, p.finished, p.lastPlayedAt,
            p.speedAt, p.equalizer, p.equalizerAt
        )
    }
}
