package galvinix.app.share.store

import androidx.room.Entity

/**
 * Одна книга снапшота библиотеки: ключ книги и её полный JSON.
 */
@Entity(tableName = "remote_books", primaryKeys = ["library", "bookKey"])
data class RemoteBookEntity(
    val library: String,
    val bookKey: String,
    val json: String,
)
