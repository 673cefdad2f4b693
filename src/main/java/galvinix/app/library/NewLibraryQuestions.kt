package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.ui.TextSource

/**
 * The decisions behind "fill in what this library brings along?" — pure, so
 * they are testable without Android.
 */
object NewLibraryQuestions {

    /** Called when a folder is added: only a first folder, with no books yet,
     *  starts waiting for the scan; otherwise the state stays as it is. */
    fun onFolderAdded(state: NewLibraryState, booksBefore: Int): NewLibraryState =
        if (state == NewLibraryState.NONE && booksBefore == 0) NewLibraryState.WAITING else state

    /** Every state but NONE holds the downloads back. */
    fun holdsDownloads(state: NewLibraryState): Boolean = state != NewLibraryState.NONE

    /** Move WAITING once a scan has finished and brought books; with nothing
     *  missing there is nothing to ask, and it closes here instead. */
    fun next(
        state: NewLibraryState,
        busy: Boolean,
        books: List<BookEntity>,
    ): NewLibraryState = when {
        // Only WAITING moves, and only once the scan is idle and has found books; an empty result
        // keeps waiting, so downloads stay held.
        state != NewLibraryState.WAITING || busy || books.isEmpty() -> state
        // Nothing is missing, so there is nothing to ask and the flow closes straight away.
        questions(books).isEmpty() -> NewLibraryState.NONE
        else -> NewLibraryState.ASKING
    }

    /** The questions to ask, minus the kinds already answered. */
    fun pending(
        books: List<BookEntity>,
        answered: Set<DownloadQuestion.Kind>,
    ): List<DownloadQuestion> = questions(books).filterNot { it.kind in answered }

    /** The whole flow in one step: settle WAITING, and close when every
     *  question that is left has already been answered. */
    fun settle(
        state: NewLibraryState,
        busy: Boolean,
        books: List<BookEntity>,
        answered: Set<DownloadQuestion.Kind>,
    ): NewLibraryState {
        val moved = next(state, busy, books)
        // Answers saved earlier can cover every question, so ASKING is skipped and the flow
        // closes. Example: only covers are missing and COVERS is already answered, so the result
        // is NONE.
        return if (moved == NewLibraryState.ASKING && pending(books, answered).isEmpty()) {
            NewLibraryState.NONE
        } else {
            moved
        }
    }

    /** A state from its stored name; an unknown one behaves as nothing asked. */
    fun parse(stored: String?): NewLibraryState =
        NewLibraryState.entries.firstOrNull { it.name == stored } ?: NewLibraryState.NONE

    /** Saved answers are plain names as well — unknown ones drop out quietly. */
    fun parseKinds(stored: Collection<String>): Set<DownloadQuestion.Kind> =
        stored.mapNotNullTo(mutableSetOf()) { name ->
            DownloadQuestion.Kind.entries.firstOrNull { it.name == name }
        }

    /** One question per kind of missing data, only when some book lacks it. */
    fun questions(books: List<BookEntity>): List<DownloadQuestion> {
        // A cover counts as missing only when null, while a description also counts when blank.
        // Example: 10 books, 3 without a cover, all with descriptions, give one COVERS question
        // with books 10 and missing 3.
        val noCover = books.count { it.coverUri == null }
        val noDescription = books.count { it.description.isNullOrBlank() }
        return listOfNotNull(
            noCover.takeIf { it > 0 }?.let { DownloadQuestion(DownloadQuestion.Kind.COVERS, books.size, it) },
            noDescription.takeIf { it > 0 }?.let {
                DownloadQuestion(DownloadQuestion.Kind.DESCRIPTIONS, books.size, it)
            },
        )
    }

    fun title(q: DownloadQuestion, t: TextSource): String = when (q.kind) {
        DownloadQuestion.Kind.COVERS -> t.text("new_library_covers_title")
        DownloadQuestion.Kind.DESCRIPTIONS -> t.text("new_library_descriptions_title")
    }

    fun body(q: DownloadQuestion, t: TextSource): String = when (q.kind) {
        // Only the covers text states the total book count; the descriptions text gives just the
        // missing count.
        DownloadQuestion.Kind.COVERS -> listOf(
            t.plural("new_library_ready", q.books, q.books),
            t.plural("new_library_covers_missing", q.missing, q.missing),
            t.text("new_library_covers_hint"),
        ).joinToString(" ")
        DownloadQuestion.Kind.DESCRIPTIONS -> listOf(
            t.plural("new_library_descriptions_missing", q.missing, q.missing),
            t.text("new_library_descriptions_hint"),
        ).joinToString(" ")
    }
}
