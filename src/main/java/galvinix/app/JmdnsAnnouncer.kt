package galvinix.app

import galvinix.app.share.ShareAnnouncer
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runInterruptible

/**
 * Announces a running share on the local network over jmDNS (DNS-SD): a service of [TYPE] whose TXT
 * record carries the library's id ([ID]) and name ([NAME]). It stays announced until cancelled; the
 * withdrawal then goes out on a thread of its own, so that stopping the share does not wait for it.
 */
class JmdnsAnnouncer : ShareAnnouncer {
    override suspend fun announce(library: String, name: String, port: Int, address: InetAddress?) {
        // Kept as soon as it exists: a stop that lands while it is made still closes it.
        var made: JmDNS? = null
        try {
            // With no address, JmDNS picks its own interface; otherwise it binds only the given
            // one.
            val dns = runInterruptible(Dispatchers.IO) { (if (address == null) JmDNS.create() else JmDNS.create(address)).also { made = it } }
            // Weight and priority are both 0. The TXT record carries the library id and the
            // display name under the keys below.
            val info = ServiceInfo.create(TYPE, name, port, 0, 0, mapOf(ID to library, NAME to name))
            runInterruptible(Dispatchers.IO) { dns.registerService(info) }
            // The service stays registered until this coroutine is cancelled.
            awaitCancellation()
        } finally {
            // Runs on a daemon thread, so a slow close neither delays the stop nor keeps the JVM
            // alive. Errors from close are swallowed.
            made?.let { dns -> thread(name = "share-announce-end", isDaemon = true) { runCatching { dns.close() } } }
        }
    }

    companion object {
        /** The DNS-SD service type of a share. */
        const val TYPE = "_galvinix._tcp.local."

        /** The TXT keys of the library's id and name. */
        const val ID = "id"
        const val NAME = "name"
    }
}
