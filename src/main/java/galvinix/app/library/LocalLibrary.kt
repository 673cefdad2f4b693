/*
 * Adapts one repository to the Library interface by forwarding reader, mark, player-store and
 * editor calls to it. Each call goes through the repo getter, which invokes repoOf, so a call
 * reaches whichever repository the supplier returns at that moment. The two anonymous objects hold
 * no state of their own and only pass arguments and results through.
 */
package galvinix.app.library

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.LibraryRepository
import galvinix.app.data.ProgressEntity
import galvinix.app.data.StopEntity
import galvinix.app.playback.PlayerStore

/**
 * The local library, backed by a [LibraryRepository]. Books and marks are
 * both served straight from the repository.
 */
class LocalLibrary(
    private val repoOf: () -> LibraryRepository,
) : Library {
    /** Wraps one fixed repository instance. */
    constructor(repo: LibraryRepository) : this({ repo })

    /**
     * Fixed values: this library always reports the LOCAL id and always allows casting.
     */
    override val id = LibraryId.LOCAL
    override val canCast = true

    /** Resolved anew on every call instead of captured once. */
    private val repo: LibraryRepository get() = repoOf()

    /**
     * Each member passes its arguments on unchanged and returns the repository's result as is, so
     * whether it emits once or keeps emitting, and how it fails, is decided by the repository.
     */
    override val books = object : BookReader {
        override fun books() = repo.books()
        override fun book(key: String) = repo.book(key)
        override suspend fun bookOnce(key: String) = repo.bookOnce(key)
        override suspend fun booksWithFilesOnce() = repo.booksWithFilesOnce()
        override fun ratings() = repo.ratings()
        override fun rating(key: String) = repo.rating(key)
    }

    /**
     * Forwards the same way; the at timestamps and the deviceId come from the caller and reach the
     * repository untouched, so nothing here fills in the current time.
     */
    override val marks = object : Marks {
        override fun progress(key: String) = repo.progress(key)
        override fun allProgress() = repo.allProgress()
        override suspend fun progressOnce(key: String) = repo.progressOnce(key)
        override suspend fun saveProgress(p: ProgressEntity) = repo.saveProgress(p)
        override fun stops(key: String) = repo.stops(key)
        override suspend fun addStop(stop: StopEntity) = repo.addStop(stop)
        override suspend fun settleStop(id: Long) = repo.settleStop(id)
        // Takes a book key and a time where settleStop takes a single stop id.
        override suspend fun settleStopAt(bookKey: String, at: Long) =
            repo.settleStopAt(bookKey, at)
        override suspend fun deleteStop(id: Long, at: Long) = repo.deleteStop(id, at)
        override fun bookmarks(key: String) = repo.bookmarks(key)
        override suspend fun bookmarksOnce(key: String) = repo.bookmarksOnce(key)
        override fun allBookmarks() = repo.allBookmarks()
        override suspend fun addBookmark(b: BookmarkEntity) = repo.addBookmark(b)
        override suspend fun setBookmarkNote(id: Long, note: String?, at: Long) =
            repo.setBookmarkNote(id, note, at)
        override suspend fun deleteBookmark(id: Long, at: Long) = repo.deleteBookmark(id, at)
        override fun readMarks() = repo.readMarks()
        override fun readMark(key: String) = repo.readMark(key)
        override suspend fun markRead(key: String, deviceId: String, at: Long) =
            repo.markRead(key, deviceId, at)
        override suspend fun unmarkRead(key: String, at: Long) = repo.unmarkRead(key, at)
        override fun ownRatings() = repo.ownRatings()
        override fun ownRating(key: String) = repo.ownRating(key)
        override suspend fun ownRatingOnce(key: String) = repo.ownRatingOnce(key)
        override suspend fun setOwnRating(key: String, stars: Int?, at: Long) =
            repo.setOwnRating(key, stars, at)
    }

    /**
     * The repository itself is returned as the PlayerStore, so LibraryRepository must be a
     * PlayerStore; no wrapper sits in between.
     */
    override fun playerStore(): PlayerStore = repo
    /**
     * As a getter it calls repoOf again on every read, so callers should not hold on to the result
     * if the supplier can change.
     */
    override val editor: LibraryRepository get() = repo
}
