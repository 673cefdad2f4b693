package galvinix.app.share.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import galvinix.app.data.BookmarkEntity

/**
 * Закладка [BookmarkEntity] + чья она (библиотека). id — локальный
 * автоинкремент share-БД.
 */
@Entity(tableName = "remote_bookmarks", indices = [Index("library", "bookKey")])
data class RemoteBookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val library: String,
    val bookKey: String,
    val positionMs: Long,
    val note: String?,
    val at: Long,
    @ColumnInfo(defaultValue = "") val uid: String = "",
    @ColumnInfo(defaultValue = "0") val noteAt: Long = 0,
    @ColumnInfo(defaultValue = "") val deviceId: String = "",
) {
    /** Перенос в локальную закладку: все поля, кроме библиотеки, копируются как есть. */
    fun toLocal() = BookmarkEntity(
        id = id, bookKey = bookKey, positionMs = positionMs, note = note, at = at,
        uid = uid, noteAt = noteAt, deviceId = deviceId,
    )

    companion object {
        /** ALTER-запросы для добавления колонок noteAt и deviceId; дефолты совпадают с @ColumnInfo. */
        const val ADD_NOTE_AT = "ALTER TABLE `remote_bookmarks` ADD COLUMN `noteAt` INTEGER NOT NULL DEFAULT 0"
        // Both ADD COLUMN statements need their DEFAULT. SQLite refuses to add a NOT NULL column
        // without one, because existing rows need a value.
        const val ADD_DEVICE_ID = "ALTER TABLE `remote_bookmarks` ADD COLUMN `deviceId` TEXT NOT NULL DEFAULT ''"

        // Leaves id at 0, so autoGenerate assigns a fresh id on insert. The source bookmark's id
        // is never carried over, while toLocal copies the share-DB id back.
        fun from(library: String, b: BookmarkEntity) = RemoteBookmarkEntity(
            library = library, bookKey = b.bookKey,
            positionMs = b.positionMs, note = b.note, at = b.at, uid = b.uid,
            noteAt = b.noteAt, deviceId = b.deviceId,
        )
    }
}
