package galvinix.app.share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to [waitMs] for the served revision to differ from [after], or for the run to stop. */
internal class RevisionWait(
    private val waitMs: Long,
    private val server: ShareServer,
    private val r: ShareServer.Run,
    private val after: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withTimeoutOrNull(waitMs) {
            // combine emits only once both flows have a value. A timeout returns null quietly
            // instead of throwing.
            combine(server.source.revision, r.stopped) { revision, stopped -> stopped || revision != after }.first { it }
        }
    }
}
