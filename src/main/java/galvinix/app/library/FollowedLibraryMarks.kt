package galvinix.app.library

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.StopEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/**
 * A [Marks] facade over the *followed* library's marks store.
 *
 * REACTIVE READS: [progress], [allProgress], [stops], [bookmarks], [allBookmarks], [readMarks],
 * [readMark], [ownRating], [ownRatings] re-build each value flow against [FollowedLibrary.current]
 * via `transformLatest`, emitting `flowOf(empty)` while no library (or no marks store) is followed.
 * The one-shot reads ([progressOnce], [ownRatingOnce], [bookmarksOnce]) and writes re-resolve the
 * followed [Library]'s marks at call time.
 */
class FollowedLibraryMarks(private val followed: FollowedLibrary) : Marks {

    /** One flow whose values track the followed library's marks store; [empty] while it's null. */
    private fun <T> each(empty: T, read: (Marks) -> Flow<T>): Flow<T> =
        followed.current.transformLatest { lib ->
            val marks = lib?.marks
            // transformLatest cancels the old store's flow when the followed library changes, so a
            // switch never mixes values from two stores.
            emitAll(marks?.let(read) ?: flowOf(empty))
        }

    // ── reactive progress ───────────────────────────────────────────────
    override fun progress(key: String): Flow<ProgressEntity?> = each<ProgressEntity?>(null) { it.progress(key) }
    override fun allProgress(): Flow<List<ProgressEntity>> = each(emptyList()) { it.allProgress() }

    // ── progress reads and writes resolved against the followed library at call time ──
    override suspend fun progressOnce(key: String): ProgressEntity? = followed.now()?.marks?.progressOnce(key)
    /**
     * With no followed library or no marks store, the write is dropped without error.
     */
    override suspend fun saveProgress(p: ProgressEntity) { followed.now()?.marks?.saveProgress(p) }

    // ── reactive stops + writes ─────────────────────────────────────────
    override fun stops(key: String): Flow<List<StopEntity>> = each(emptyList()) { it.stops(key) }
    /**
     * -1 is returned when no marks store is followed and nothing was added.
     */
    override suspend fun addStop(stop: StopEntity): Long = followed.now()?.marks?.addStop(stop) ?: -1L
    /**
     * The id is applied to whichever store is followed at call time, which may not be the store it
     * came from.
     */
    override suspend fun settleStop(id: Long) { followed.now()?.marks?.settleStop(id) }
    override suspend fun settleStopAt(bookKey: String, at: Long) { followed.now()?.marks?.settleStopAt(bookKey, at) }
    override suspend fun deleteStop(id: Long, at: Long) { followed.now()?.marks?.deleteStop(id, at) }

    // ── reactive bookmarks + writes ─────────────────────────────────────
    override fun bookmarks(key: String): Flow<List<BookmarkEntity>> = each(emptyList()) { it.bookmarks(key) }
    /**
     * Gives an empty list, not null, when nothing is followed, like the reactive reads.
     */
    override suspend fun bookmarksOnce(key: String): List<BookmarkEntity> = followed.now()?.marks?.bookmarksOnce(key) ?: emptyList()
    override fun allBookmarks(): Flow<List<BookmarkEntity>> = each(emptyList()) { it.allBookmarks() }
    /**
     * As with addStop, -1 when no store is followed.
     */
    override suspend fun addBookmark(b: BookmarkEntity): Long = followed.now()?.marks?.addBookmark(b) ?: -1L
    override suspend fun setBookmarkNote(id: Long, note: String?, at: Long) { followed.now()?.marks?.setBookmarkNote(id, note, at) }
    override suspend fun deleteBookmark(id: Long, at: Long) { followed.now()?.marks?.deleteBookmark(id, at) }

    // ── reactive read marks + writes ────────────────────────────────────
    override fun readMarks(): Flow<List<ReadMarkEntity>> = each(emptyList()) { it.readMarks() }
    override fun readMark(key: String): Flow<ReadMarkEntity?> = each<ReadMarkEntity?>(null) { it.readMark(key) }
    override suspend fun markRead(key: String, deviceId: String, at: Long) { followed.now()?.marks?.markRead(key, deviceId, at) }
    override suspend fun unmarkRead(key: String, at: Long) { followed.now()?.marks?.unmarkRead(key, at) }

    // ── reactive own rating + writes ────────────────────────────────────
    override fun ownRatings(): Flow<List<OwnRatingEntity>> = each(emptyList()) { it.ownRatings() }
    override fun ownRating(key: String): Flow<OwnRatingEntity?> = each<OwnRatingEntity?>(null) { it.ownRating(key) }
    /**
     * Null both when no rating is kept and when no store is followed.
     */
    override suspend fun ownRatingOnce(key: String): OwnRatingEntity? = followed.now()?.marks?.ownRatingOnce(key)
    override suspend fun setOwnRating(key: String, stars: Int?, at: Long) { followed.now()?.marks?.setOwnRating(key, stars, at) }
}
