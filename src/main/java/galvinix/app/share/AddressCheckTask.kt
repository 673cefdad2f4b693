package galvinix.app.share

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope

/** On a network change, ends the run [r] once the address it was bound to is gone or changed. */
internal class AddressCheckTask(
    private val engine: SharingEngine,
    private val local: InetAddress?,
    private val r: SharingEngine.Run,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val now = engine.network().address()
        // A null address ends the run as LEFT_NETWORK; any differing address, even when local is
        // null, as ADDRESS_CHANGED.
        if (now == null) engine.lost(r, ShareEnd.LEFT_NETWORK)
        else if (now != local) engine.lost(r, ShareEnd.ADDRESS_CHANGED)
    }
}
