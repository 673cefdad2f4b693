/*
 * Converts book notes between BookNote and a Room row in `book_notes`; toNote and toEntity copy
 * the same nine fields each way, and toEntity also supplies the local rowid. The companion repeats
 * the table and both indexes as raw SQL matching the annotations.
 */
package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import galvinix.app.notes.BookNote

/**
 * The unique index on uid allows at most one row per note uid, while the bookKey index supports
 * lookups of a book's notes.
 */
@Entity(
    tableName = "book_notes",
    indices = [Index("bookKey"), Index("uid", unique = true)],
)
data class BookNoteEntity(
    /** Local rowid. */
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Stable note id. See [BookNote]. */
    val uid: String,
    /** Cross-device book identity. */
    val bookKey: String,
    val bookTitle: String,
    val bookAuthors: String,
    val title: String,
    val text: String,
    val createdAt: Long,
    val changedAt: Long,
    val deviceId: String,
) {
    /**
     * The rowid id is dropped here, so a round trip through toEntity needs the caller to pass the
     * id back in.
     */
    fun toNote(): BookNote = BookNote(
        uid = uid,
        bookKey = bookKey,
        bookTitle = bookTitle,
        bookAuthors = bookAuthors,
        title = title,
        text = text,
        createdAt = createdAt,
        changedAt = changedAt,
        deviceId = deviceId,
    )

    companion object {
        /** Table and indexes for `book_notes`. */
        const val CREATE =
            "CREATE TABLE IF NOT EXISTS `book_notes` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`uid` TEXT NOT NULL, " +
                "`bookKey` TEXT NOT NULL, " +
                "`bookTitle` TEXT NOT NULL, " +
                "`bookAuthors` TEXT NOT NULL, " +
                "`title` TEXT NOT NULL, " +
                "`text` TEXT NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, " +
                "`changedAt` INTEGER NOT NULL, " +
                "`deviceId` TEXT NOT NULL)"

        // Index names follow Room's default `index_<table>_<column>` naming, so they match what
        // the annotations produce.
        const val CREATE_BOOK_KEY_INDEX =
            "CREATE INDEX IF NOT EXISTS `index_book_notes_bookKey` ON `book_notes` (`bookKey`)"

        const val CREATE_UID_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_book_notes_uid` ON `book_notes` (`uid`)"

        /** Ordered, idempotent. */
        val CREATE_ALL =
            listOf(CREATE, CREATE_BOOK_KEY_INDEX, CREATE_UID_INDEX)
    }
}

/** The row for this note under local rowid [id] (0 for a new row); the inverse of [BookNoteEntity.toNote]. */
fun BookNote.toEntity(id: Long): BookNoteEntity = BookNoteEntity(
    id = id,
    uid = uid,
    bookKey = bookKey,
    bookTitle = bookTitle,
    bookAuthors = bookAuthors,
    title = title,
    text = text,
    createdAt = createdAt,
    changedAt = changedAt,
    deviceId = deviceId,
)
