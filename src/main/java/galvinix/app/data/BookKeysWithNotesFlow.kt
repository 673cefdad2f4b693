package galvinix.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns each emitted list of book keys into a set. */
class BookKeysWithNotesFlow(
    private val upstream: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Duplicate keys in one emission collapse to one entry; an empty list gives an empty set.
        upstream.collect { keys ->
            collector.emit(keys.toSet())
        }
    }
}
