package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.RatingEntity
import kotlinx.coroutines.flow.Flow

interface BookReader {
    fun books(): Flow<List<BookEntity>>

    /** Книга вместе с её файлами, или null, пока такой ещё нет. */
    fun book(key: String): Flow<BookWithFiles?>

    /**
     * One-shot read instead of the book() stream; the result is null when no such book exists.
     */
    suspend fun bookOnce(key: String): BookWithFiles?

    suspend fun booksWithFilesOnce(): List<BookWithFiles>

    fun ratings(): Flow<List<RatingEntity>>

    fun rating(key: String): Flow<RatingEntity?>
}
