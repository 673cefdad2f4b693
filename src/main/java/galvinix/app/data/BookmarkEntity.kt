package galvinix.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Marks are fetched per book, so bookKey is indexed; the index is not unique, so a book can hold
 * many marks.
 */
@Entity(
    tableName = "bookmarks",
    indices = [Index(value = ["bookKey"])],
)
data class BookmarkEntity(
    // 0 = unsaved; Room autogenerates.
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    val positionMs: Long,
    val note: String?,
    val at: Long,
    // Sync identity of the mark. "" = unset.
    @ColumnInfo(defaultValue = "") val uid: String = "",
    // When the bookmark's note was written, separate from `at` (mark time). 0 = unset.
    @ColumnInfo(defaultValue = "0") val noteAt: Long = 0,
    // Which device authored this note. "" = unauthored.
    @ColumnInfo(defaultValue = "") val deviceId: String = "",
) {
    companion object {
        // Adds the note's own write-time column.
        const val ADD_NOTE_AT = "ALTER TABLE `bookmarks` ADD COLUMN `noteAt` INTEGER NOT NULL DEFAULT 0"

        // Adds the note's author device column.
        const val ADD_DEVICE_ID = "ALTER TABLE `bookmarks` ADD COLUMN `deviceId` TEXT NOT NULL DEFAULT ''"

        // Counts how many of the noteAt / deviceId columns already exist in the table.
        const val HAS_NOTE_AT =
            "SELECT COUNT(*) FROM pragma_table_info('bookmarks') WHERE name IN ('noteAt', 'deviceId')"
    }
}
