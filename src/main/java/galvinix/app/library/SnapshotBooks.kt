/*
 * Keeps books and ratings together in one immutable snapshot held by a MutableStateFlow. replace
 * builds a fresh snapshot along with its key index. The Flow readers map each emitted snapshot,
 * and the Once readers return the current value directly.
 */
package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.RatingEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * In-memory, reactive [BookReader] backed by a list set via [replace].
 *
 * Each update swaps the snapshot wholesale, and observers read it through
 * the StateFlow.
 */
class SnapshotBooks(
    books: List<BookWithFiles> = emptyList(),
    ratings: List<RatingEntity> = emptyList(),
) : BookReader {

    internal data class Snapshot(
        val books: List<BookWithFiles>,
        val byKey: Map<String, BookWithFiles>,
        val ratings: List<RatingEntity>,
    )

    private val state = MutableStateFlow(
        snapshot(books, ratings),
    )

    /**
     * associateBy keeps the last book for a duplicate bookKey, so byKey can hold fewer entries
     * than books.
     */
    private fun snapshot(
        books: List<BookWithFiles>,
        ratings: List<RatingEntity>,
    ) = Snapshot(books, books.associateBy { it.book.bookKey }, ratings)

    fun replace(books: List<BookWithFiles>, ratings: List<RatingEntity>) {
        state.value = snapshot(books, ratings)
    }

    override fun books(): Flow<List<BookEntity>> = state.map { s -> s.books.map { it.book } }

    override fun book(key: String): Flow<BookWithFiles?> = state.map { it.byKey[key] }

    override suspend fun bookOnce(key: String): BookWithFiles? = state.value.byKey[key]

    override suspend fun booksWithFilesOnce(): List<BookWithFiles> = state.value.books

    override fun ratings(): Flow<List<RatingEntity>> = state.map { it.ratings }

    /**
     * Scans the ratings linearly on each emission and returns the first one whose bookKey matches,
     * or null if none does.
     */
    override fun rating(key: String): Flow<RatingEntity?> =
        state.map { s -> s.ratings.firstOrNull { it.bookKey == key } }
}
