package galvinix.app.share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Reports the server's listener count in the engine's state and log. */
internal class ListenerCountTask(
    private val srv: ShareServer,
    private val engine: SharingEngine,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every count goes to both state and log, repeats included, until listeners completes or
        // this is cancelled.
        srv.listeners.collect { count ->
            engine.states.update { it.copy(listeners = count) }
            engine.log(ShareLog.listeners(count))
        }
    }
}
