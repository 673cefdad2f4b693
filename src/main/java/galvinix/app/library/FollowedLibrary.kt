/*
 * Presents a non-local library that keeps following whatever library is registered under its id in
 * Libraries, so holders see a replacement or removal instead of a stale object. The current flow
 * re-resolves the id each time the known set emits and drops consecutive equal results. Stream
 * readers switch to the newest library through flatMapLatest, while one-shot reads resolve once at
 * call time. Plain properties fall back to the library it was created from when nothing is
 * registered.
 */
package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository
import galvinix.app.data.RatingEntity
import galvinix.app.playback.PlayerStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Private constructor, so instances come only through of.
 */
class FollowedLibrary private constructor(
    override val id: LibraryId,
    private val libraries: Libraries,
    private val first: Library,
) : Library {
    // Re-resolves this id whenever the set of known libraries changes.
    internal val current = libraries.known
        .map { now() }
        .distinctUntilChanged()

    override val books: BookReader = object : BookReader {
        // When the id is unregistered this emits an empty list instead of completing, and
        // collection restarts on whichever library appears next.
        override fun books(): Flow<List<BookEntity>> =
            current.flatMapLatest { library -> library?.books?.books() ?: flowOf(emptyList()) }

        override fun book(key: String): Flow<BookWithFiles?> =
            current.flatMapLatest { library -> library?.books?.book(key) ?: flowOf(null) }

        // Resolves once, so a null result may mean either the library or the book is missing.
        override suspend fun bookOnce(key: String): BookWithFiles? =
            now()?.books?.bookOnce(key)

        override suspend fun booksWithFilesOnce(): List<BookWithFiles> =
            now()?.books?.booksWithFilesOnce() ?: emptyList()

        override fun ratings(): Flow<List<RatingEntity>> =
            current.flatMapLatest { library -> library?.books?.ratings() ?: flowOf(emptyList()) }

        override fun rating(key: String): Flow<RatingEntity?> =
            current.flatMapLatest { library -> library?.books?.rating(key) ?: flowOf(null) }
    }

    override val marks: Marks = FollowedLibraryMarks(this)

    override val name: StateFlow<String>? get() = (now() ?: first).name

    override val editor: LibraryRepository? get() = (now() ?: first).editor

    override val canCast: Boolean get() = (now() ?: first).canCast

    // A fresh composite per call over this library's books and marks.
    override fun playerStore(): PlayerStore = LibraryPlayerStore(books, marks)

    // The library currently registered under this id, or null when there is none.
    internal fun now(): Library? = libraries.byId(id)

    companion object {
        // Wraps non-local libraries so they follow whatever library is registered under their id.
        fun of(library: Library, libraries: Libraries): Library {
            // Local libraries and already-followed ones are returned unchanged, so wrapping twice
            // never nests a FollowedLibrary.
            return if (library.id.isLocal || library is FollowedLibrary) {
                library
            } else {
                FollowedLibrary(library.id, libraries, library)
            }
        }
    }
}
