/*
 * Stores what other libraries share in the share database: one row per library, a book snapshot
 * per library, and five tables of marks. The methods marked as transactions group several
 * statements so they all take effect or none do. storeSnapshot and deleteLibrary keep a library
 * row and its books in step, and deleteAllMarks clears all five mark tables together. Libraries
 * and books are read in rowid order, while the mark reads have no set order.
 */
package galvinix.app.share.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

@Dao
interface RemoteDao {
    // ── Библиотеки ───────────────────────────────────────────────────────────
    @Query("SELECT * FROM remote_libraries ORDER BY rowid") suspend fun libraries(): List<RemoteLibraryEntity>
    /**
     * Returns null when no row has this library.
     */
    @Query("SELECT * FROM remote_libraries WHERE library = :library") suspend fun library(library: String): RemoteLibraryEntity?
    @Upsert suspend fun upsertLibrary(row: RemoteLibraryEntity)
    /**
     * Removes only the library row and leaves its books, so deleteLibrary is the call that clears
     * both.
     */
    @Query("DELETE FROM remote_libraries WHERE library = :library") suspend fun deleteLibraryRow(library: String)

    // ── Книги ────────────────────────────────────────────────────────────────
    @Query("SELECT * FROM remote_books WHERE library = :library ORDER BY rowid") suspend fun books(library: String): List<RemoteBookEntity>
    @Query("DELETE FROM remote_books WHERE library = :library") suspend fun deleteBooks(library: String)
    /**
     * Uses the default ABORT conflict strategy, so a repeated (library, bookKey) pair in the list
     * throws, and inside storeSnapshot that rolls back the whole snapshot.
     */
    @Insert suspend fun insertBooks(books: List<RemoteBookEntity>)

    /**
     * Снапшот библиотеки: в одной транзакции обновляется строка библиотеки
     * и её книги целиком заменяются новыми.
     */
    @Transaction
    suspend fun storeSnapshot(row: RemoteLibraryEntity, books: List<RemoteBookEntity>) {
        upsertLibrary(row)
        // Deleting before inserting stops new books from colliding with old rows on the same key,
        // and an empty list leaves the library with no books.
        deleteBooks(row.library)                      // старые книги библиотеки заменяются снапшотом
        insertBooks(books)
    }
    @Transaction suspend fun deleteLibrary(library: String) { deleteLibraryRow(library); deleteBooks(library) }

    // ── Марки ────────────────────────────────────────────────────────────────
    // Разовые чтения всех строк каждой таблицы марок.
    @Query("SELECT * FROM remote_progress")     suspend fun allProgressOnce(): List<RemoteProgressEntity>
    @Query("SELECT * FROM remote_stops")        suspend fun allStopsOnce(): List<RemoteStopEntity>
    @Query("SELECT * FROM remote_bookmarks")    suspend fun allBookmarksOnce(): List<RemoteBookmarkEntity>
    @Query("SELECT * FROM remote_read_marks")   suspend fun allReadMarksOnce(): List<RemoteReadMarkEntity>
    @Query("SELECT * FROM remote_own_ratings")  suspend fun allOwnRatingsOnce(): List<RemoteOwnRatingEntity>

    /** Стирает все марки разом, одной транзакцией. */
    @Transaction
    suspend fun deleteAllMarks() {
        // If any one delete throws, the transaction rolls back and no mark table is cleared.
        deleteAllProgress(); deleteAllStops(); deleteAllBookmarks(); deleteAllReadMarks(); deleteAllOwnRatings()
    }
    @Query("DELETE FROM remote_progress")    suspend fun deleteAllProgress()
    @Query("DELETE FROM remote_stops")       suspend fun deleteAllStops()
    @Query("DELETE FROM remote_bookmarks")   suspend fun deleteAllBookmarks()
    @Query("DELETE FROM remote_read_marks")  suspend fun deleteAllReadMarks()
    @Query("DELETE FROM remote_own_ratings") suspend fun deleteAllOwnRatings()
}
