/*
 * Resolves a possibly null book reference to a stream of reference and presence pairs by watching
 * the reference's library, then the book inside each library value.
 */
package galvinix.app.share

import galvinix.app.library.BookRef
import galvinix.app.library.Libraries
import galvinix.app.share.RemoteGuardWatch.Companion.library

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.transformLatest

/** Switches to the presence flow of the latest book reference; nothing is emitted while there is none. */
internal class BookRefFlatMap(
    private val libraries: Libraries,
) : suspend (FlowCollector<Pair<BookRef, Boolean>>, BookRef?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<Pair<BookRef, Boolean>>,
        ref: BookRef?,
    ) {
        // The library flow goes through transformLatest, so each new library value cancels the
        // book lookup started for the previous one.
        val pairFlow = when (ref) {
            null -> emptyFlow()
            else -> library(libraries, ref.library)
                .transformLatest(LibraryBookFlatMap(ref))
        }
        return collector.emitAll(pairFlow)
    }
}
