/*
 * Maps a stream of Kept entries to their library ids, using null where the id is empty.
 */
package galvinix.app.share

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryIdFlow(
    private val source: Flow<MemoryShareStore.Kept>,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        // LibraryIdFlowCollector turns the empty strings into null.
        source.collect(LibraryIdFlowCollector(collector))
    }
}
