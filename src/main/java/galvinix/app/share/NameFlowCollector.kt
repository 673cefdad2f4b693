/*
 * Emits each entry's name, or the store's device name when that name is blank.
 */
package galvinix.app.share

import kotlinx.coroutines.flow.FlowCollector

internal class NameFlowCollector(
    private val downstream: FlowCollector<String>,
    private val store: MemoryShareStore,
) : FlowCollector<MemoryShareStore.Kept> {

    override suspend fun emit(value: MemoryShareStore.Kept) {
        // ifBlank also treats whitespace-only names as blank; deviceName is read again on each
        // emission.
        downstream.emit(value.name.ifBlank { store.deviceName })
    }
}
