package galvinix.app.notes

import galvinix.app.data.BookEntity
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.ui.TextSource
import kotlinx.coroutines.CancellationException

/**
 * A note's book, found by its key: first in the active library, then in the other known
 * libraries. Three outcomes:
 * - [Place.HERE] — found in the active library, the line is the book's title and it opens;
 * - [Place.OTHER_LIBRARY] — found in another library, the title is marked as such;
 * - [Place.NONE] — found nowhere, the stored title is marked unavailable.
 */
data class NoteBook private constructor(
    val line: String,
    val library: LibraryId?,
    val book: BookEntity?,
    val place: Place,
) {
    val coverUri: String? get() = book?.coverUri

    val available: Boolean get() = place != Place.NONE

    /** Only a book in the active library opens. */
    val opens: Boolean get() = place == Place.HERE

    enum class Place { HERE, OTHER_LIBRARY, NONE }

    companion object {
        suspend fun find(libraries: Libraries, key: String, stored: String, t: TextSource): NoteBook {
            val active = libraries.active.value
            // The active library goes first and is not searched twice; the first library holding
            // the key decides.
            return (listOf(active) + libraries.known.value.filter { it.id != active.id }).firstNotNullOfOrNull { library ->
                val row = runCatching { library.books.bookOnce(key)?.book }.onFailure { if (it is CancellationException) throw it }
                    .getOrNull() ?: return@firstNotNullOfOrNull null
                // A failing library read counts as not found and the search moves on, while
                // cancellation is rethrown.
                if (library.id == active.id) NoteBook(row.title, library.id, row, Place.HERE)
                else NoteBook("${row.title} ${t.text("my_notes_book_other_library")}", library.id, row, Place.OTHER_LIBRARY)
            } ?: run {
                val gone = t.text("my_notes_book_unavailable")
                // With no stored title, the line is just the unavailable marker.
                NoteBook(if (stored.isBlank()) gone else "$stored $gone",
                    library = null, book = null, place = Place.NONE)
            }
        }
    }
}
