/*
 * Keeps the share announced, under the current stored name, on every address or only the bound
 * one.
 */
package galvinix.app.share

import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/** Announces the share under its name, again after each rename; a failure is logged, not thrown. */
internal class AnnounceTask(
    private val engine: SharingEngine,
    private val lid: String,
    private val port: Int,
    private val bindAll: Boolean,
    private val local: InetAddress?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A new name cancels the running announce, withdrawing the old announcement, then
        // announces again.
        engine.store.name.collectLatest { name ->
            try {
                engine.announcer.announce(lid, name, port, if (bindAll) null else local)
            } catch (e: CancellationException) {
                // Rethrown so renames and stopping still cancel the announce.
                throw e
            } catch (e: Exception) {
                engine.log(ShareLog.notAnnounced(e))
            }
        }
    }
}
