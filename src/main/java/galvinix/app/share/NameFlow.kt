/*
 * Maps a stream of Kept entries to display names, falling back to the store's device name.
 */
package galvinix.app.share

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NameFlow(
    private val source: Flow<MemoryShareStore.Kept>,
    private val store: MemoryShareStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // The store goes to the collector, which reads deviceName when a name is blank.
        source.collect(NameFlowCollector(collector, store))
    }
}
