package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId
import galvinix.app.library.Marks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [StopSink] that writes stops into the book's library through its [Marks].
 * The library is resolved on every call; when [marksOf] has no [Marks] for it,
 * the write is dropped. Both writes are launched in [scope] and not awaited.
 */
class LibraryStopSink(
    private val marksOf: (LibraryId) -> Marks?,
    private val scope: CoroutineScope,
) : StopSink {

    override fun record(library: LibraryId, stop: StopEntity) {
        val marks = marksOf(library) ?: return // no marks for this library
        // Returns before the write runs; an exception goes to scope, not to the caller.
        scope.launch { marks.addStop(stop) }
    }

    override fun settle(library: LibraryId, bookKey: String, at: Long) {
        val marks = marksOf(library) ?: return // no marks for this library
        // Launched apart from record's write, so nothing here orders the two.
        scope.launch { marks.settleStopAt(bookKey, at) }
    }
}
