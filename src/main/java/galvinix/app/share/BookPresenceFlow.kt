/*
 * Wraps a flow of book lookups so that collecting it yields the given reference paired with
 * whether each lookup found a book.
 */
package galvinix.app.share

import galvinix.app.data.BookWithFiles
import galvinix.app.library.BookRef

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BookPresenceFlow(
    private val source: Flow<BookWithFiles?>,
    private val ref: BookRef,
) : Flow<Pair<BookRef, Boolean>> {

    override suspend fun collect(collector: FlowCollector<Pair<BookRef, Boolean>>) {
        // Each collection starts a fresh collection of the source.
        return source.collect(BookPresenceCollector(collector, ref))
    }
}
