/*
 * Forwards each Kept entry's code to the downstream collector and drops its other fields.
 */
package galvinix.app.share

import kotlinx.coroutines.flow.FlowCollector

internal class CodeFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<MemoryShareStore.Kept> {

    override suspend fun emit(value: MemoryShareStore.Kept) {
        // Suspends until downstream accepts, so a slow consumer also slows the source.
        downstream.emit(value.code)
    }
}
