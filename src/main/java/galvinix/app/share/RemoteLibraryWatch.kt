package galvinix.app.share

import kotlinx.coroutines.CoroutineScope

/** Keeps [library] in step with its sharer until cancelled. */
internal class RemoteLibraryWatch(private val library: RemoteLibrary) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs in the caller's coroutine, so cancelling the caller stops the watch.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        library.watch()
    }
}
