package galvinix.app.share

import galvinix.app.library.BookRef
import galvinix.app.library.Library

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/** Emits whether the referenced book exists in the given library; nothing when it cannot be looked up. */
internal class LibraryBookFlatMap(
    private val ref: BookRef,
) : suspend (FlowCollector<Pair<BookRef, Boolean>>, Library?) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<Pair<BookRef, Boolean>>,
        library: Library?,
    ) {
        // A null library or a null books field gives no flow here, so nothing is emitted, not
        // false.
        val bookFlow = library?.books?.book(ref.key)
        val pairFlow = when (bookFlow) {
            null -> emptyFlow()
            else -> BookPresenceFlow(bookFlow, ref)
        }
        // This returns only after the chosen flow completes.
        return collector.emitAll(pairFlow)
    }
}
