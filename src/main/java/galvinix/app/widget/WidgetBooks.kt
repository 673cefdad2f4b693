package galvinix.app.widget

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.ChapterList
import galvinix.app.data.PlayableChapter
import galvinix.app.data.ProgressEntity
import galvinix.app.library.LibraryId
import galvinix.app.playback.PlayerState

/** Pure builders mapping the library book + player state to the widget's display model. */
internal object WidgetBooks {

    /**
     * The most recently played book that still exists in the library, skipping any bookKeys
     * whose book can no longer be loaded or has no chapters.
     */
    suspend fun lastPlayed(progress: List<ProgressEntity>, defaultSpeed: Float, library: LibraryId = LibraryId.LOCAL, load: suspend (String) -> BookWithFiles?): WidgetBook? {
        // Only entries that have been played count, newest first; a book whose load returns null
        // is skipped and the next most recent is tried.
        for (played in progress.filter { it.lastPlayedAt != null }.sortedByDescending { it.lastPlayedAt }) {
            val source = load(played.bookKey) ?: continue
            // of returns null for a book with no chapters, so the loop falls through to the next
            // candidate.
            of(source, played, defaultSpeed, library)?.let { return it }
        }
        return null
    }

    fun of(book: BookWithFiles, progress: ProgressEntity?, defaultSpeed: Float, library: LibraryId = LibraryId.LOCAL): WidgetBook? {
        val chapters = ChapterList.of(book)
        if (chapters.isEmpty()) return null
        // Missing progress starts at 0. Clamping to the end of the last chapter keeps the position
        // inside the chapter list before the index lookup.
        val position = (progress?.positionMs ?: 0L).coerceIn(0L, chapters.last().endMs)
        val index = ChapterList.indexAt(chapters, position)
        // chapterNumber is 1-based, so index 0 shows as chapter 1.
        return withDetails(WidgetBook(
            bookKey = book.book.bookKey,
            title = book.book.title,
            author = book.book.authorList.firstOrNull { it.isNotBlank() },
            coverUri = book.book.coverUri,
            chapterNumber = index + 1,
            chapterCount = chapters.size,
            chapterTitle = chapters[index].title,
            speed = progress?.speed ?: defaultSpeed, isPlaying = false,
            library = library,
        ), book.book)
    }

    /** From the live player state (authors arrive joined with ", "). */
    fun ofState(state: PlayerState): WidgetBook? {
        val key = state.bookKey ?: return null
        val chapters = state.chapters
        if (chapters.isEmpty()) return null
        // Same clamp as in of, applied to the live position.
        val index = ChapterList.indexAt(chapters, state.positionMs.coerceIn(0L, chapters.last().endMs))
        // Narrator and series are not set here; withDetails adds them from a BookEntity.
        return WidgetBook(
            bookKey = key,
            title = state.title,
            author = state.authors.split(", ").firstOrNull { it.isNotBlank() },
            coverUri = state.coverUri,
            chapterNumber = index + 1,
            chapterCount = chapters.size,
            chapterTitle = chapters[index].title,
            speed = state.speed,
            isPlaying = state.isPlaying,
            library = state.library,
        )
    }

    /** Enrich a book that was just built from chapters only with fields only its [BookEntity] row has. */
    fun withDetails(book: WidgetBook, entity: BookEntity): WidgetBook = book.copy(
        narrator = entity.narratorList.firstOrNull { it.isNotBlank() },
        series = entity.series?.takeIf { it.isNotBlank() },
        seriesNumber = entity.sequence?.takeIf { it.isNotBlank() },
    )

    // Key over the displayed fields; the playback position is not part of it.
    fun refreshKey(book: WidgetBook?): List<Any?> =
        if (book == null) listOf(null)
        else listOf(book.library, book.bookKey, book.isPlaying, book.chapterNumber, book.chapterTitle, book.speed,
            book.coverUri, book.narrator, book.series, book.seriesNumber)
}
