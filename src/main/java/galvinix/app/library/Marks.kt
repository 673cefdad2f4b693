/*
 * Members returning Flow are streams for one book key or the whole library, while the suspend
 * members ending in Once read a value a single time. Writes are suspend functions, and several
 * take an at timestamp from the caller.
 */
package galvinix.app.library

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.StopEntity
import kotlinx.coroutines.flow.Flow

/** The marks layer: progress, stops, bookmarks, read marks and own ratings. */
interface Marks {
    /**
     * Its element type is nullable, so collectors must handle a null value.
     */
    fun progress(key: String): Flow<ProgressEntity?>
    fun allProgress(): Flow<List<ProgressEntity>>
    suspend fun progressOnce(key: String): ProgressEntity?
    suspend fun saveProgress(p: ProgressEntity)
    fun stops(key: String): Flow<List<StopEntity>>
    /**
     * Returns a Long, and later stop calls identify a stop by a Long id.
     */
    suspend fun addStop(stop: StopEntity): Long
    suspend fun settleStop(id: Long)
    suspend fun settleStopAt(bookKey: String, at: Long)
    suspend fun deleteStop(id: Long, at: Long)
    fun bookmarks(key: String): Flow<List<BookmarkEntity>>
    suspend fun bookmarksOnce(key: String): List<BookmarkEntity>
    fun allBookmarks(): Flow<List<BookmarkEntity>>
    /**
     * Returns a Long, and the note and delete calls take a Long id.
     */
    suspend fun addBookmark(b: BookmarkEntity): Long
    suspend fun setBookmarkNote(id: Long, note: String?, at: Long)
    suspend fun deleteBookmark(id: Long, at: Long)
    fun readMarks(): Flow<List<ReadMarkEntity>>
    fun readMark(key: String): Flow<ReadMarkEntity?>
    /**
     * Marking read also records a deviceId, which unmarkRead does not take.
     */
    suspend fun markRead(key: String, deviceId: String, at: Long)
    suspend fun unmarkRead(key: String, at: Long)
    fun ownRatings(): Flow<List<OwnRatingEntity>>
    fun ownRating(key: String): Flow<OwnRatingEntity?>
    suspend fun ownRatingOnce(key: String): OwnRatingEntity?
    suspend fun setOwnRating(key: String, stars: Int?, at: Long)
}
