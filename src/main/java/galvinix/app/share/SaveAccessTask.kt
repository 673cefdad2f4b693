package galvinix.app.share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop

/** Saves the code and tokens as soon as they change, so a pairing outlives the run. */
internal class SaveAccessTask(
    private val access: ShareAccess,
    private val engine: SharingEngine,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // drop(1) skips the first value, the state already held at start. Every later value is
        // saved, in order.
        access.state.drop(1).collect { engine.store.saveAccess(it) }
    }
}
