/*
 * Pairs a book row with all audio file rows sharing its bookKey; orderedFiles re-sorts them by
 * order on each access.
 */
package galvinix.app.data

import androidx.room.Embedded
import androidx.room.Relation

data class BookWithFiles(
    @Embedded val book: BookEntity,
    @Relation(parentColumn = "bookKey", entityColumn = "bookKey")
    val files: List<AudioFileEntity>,
) {
    val orderedFiles: List<AudioFileEntity> get() = files.sortedBy { it.order }
}
