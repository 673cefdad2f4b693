package galvinix.app.share

import kotlinx.coroutines.CoroutineScope

/** Runs a blocking [block] in the context it is handed to. */
internal class BlockingCall<T>(private val block: () -> T) : suspend (CoroutineScope) -> T {
    /**
     * The scope is unused; block runs on the calling thread and blocks it.
     */
    override suspend fun invoke(scope: CoroutineScope): T = block()
}
