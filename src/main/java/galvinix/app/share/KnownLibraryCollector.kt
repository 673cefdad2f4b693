package galvinix.app.share

import galvinix.app.library.Library
import galvinix.app.library.LibraryId

import kotlinx.coroutines.flow.FlowCollector

/** Picks the library with the given id from each list of known libraries, or null if absent. */
internal class KnownLibraryCollector(
    private val collector: FlowCollector<Library?>,
    private val id: LibraryId,
) : FlowCollector<List<Library>> {

    override suspend fun emit(value: List<Library>) {
        // An empty list or an absent id emits null rather than nothing; with duplicate ids the
        // first match wins.
        return collector.emit(value.firstOrNull { library -> library.id == id })
    }
}
