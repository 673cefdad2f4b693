/*
 * Turns each book lookup result into a presence flag, forwarding the fixed reference paired with
 * true when a book was found and false when the result is null.
 */
package galvinix.app.share

import galvinix.app.data.BookWithFiles
import galvinix.app.library.BookRef

import kotlinx.coroutines.flow.FlowCollector

internal class BookPresenceCollector(
    private val collector: FlowCollector<Pair<BookRef, Boolean>>,
    private val ref: BookRef,
) : FlowCollector<BookWithFiles?> {

    override suspend fun emit(value: BookWithFiles?) {
        return collector.emit(ref to (value != null))
    }
}
