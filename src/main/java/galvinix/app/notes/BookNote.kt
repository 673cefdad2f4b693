/*
 * Holds one note together with a captured copy of its book's title and authors.
 */
package galvinix.app.notes

data class BookNote(
    val uid: String, val bookKey: String, val bookTitle: String,
    val bookAuthors: String, val title: String, val text: String,
    val createdAt: Long, val changedAt: Long, val deviceId: String,
)
