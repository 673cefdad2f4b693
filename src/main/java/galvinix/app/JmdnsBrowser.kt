package galvinix.app

import galvinix.app.share.FoundLibrary
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible

/**
 * Finds the shares announced on the local network ([JmdnsAnnouncer]) while [browse] runs, on the
 * address [address] gives (every address when null). [found] holds each resolved share once, by its
 * service name, leaving out this computer's own library ([own]); it is emptied when browsing ends.
 */
class JmdnsBrowser(private val address: () -> InetAddress?, private val own: () -> String) {
    private val services = ConcurrentHashMap<String, FoundLibrary>()
    private val _found = MutableStateFlow<List<FoundLibrary>>(emptyList())
    val found: StateFlow<List<FoundLibrary>> = _found.asStateFlow()

    private val listener = object : ServiceListener {
        // Ignored, because only resolved events carry the TXT record and the addresses stored
        // below.
        override fun serviceAdded(event: ServiceEvent) = Unit

        override fun serviceRemoved(event: ServiceEvent) {
            services.remove(event.name)
            publish()
        }

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info
            // Resolved once before the TXT record arrives: that one is not a share yet.
            val id = info.getPropertyString(JmdnsAnnouncer.ID)?.takeIf { it.isNotEmpty() && it != own() } ?: return
            // Prefers an IPv4 address and falls back to any host address. A share with no address
            // is skipped.
            val host = info.inet4Addresses.firstOrNull()?.hostAddress ?: info.hostAddresses.firstOrNull() ?: return
            // Keyed by service name, so a later resolve of the same service replaces its entry.
            // With no name in the TXT record, the service name is shown.
            services[event.name] = FoundLibrary(id, info.getPropertyString(JmdnsAnnouncer.NAME) ?: event.name, host, info.port)
            publish()
        }
    }

    /** Browses until cancelled. */
    suspend fun browse() {
        // Read once per browse, so a changed address takes effect only on the next browse.
        val at = address()
        // Kept as soon as it exists: a stop that lands while it is made still closes it.
        var made: JmDNS? = null
        try {
            val dns = runInterruptible(Dispatchers.IO) { (if (at == null) JmDNS.create() else JmDNS.create(at)).also { made = it } }
            dns.addServiceListener(JmdnsAnnouncer.TYPE, listener)
            awaitCancellation()
        } finally {
            val dns = made
            // A failure here is ignored so that the list is still emptied below.
            runCatching { dns?.removeServiceListener(JmdnsAnnouncer.TYPE, listener) }
            services.clear()
            publish()
            // Closing runs on its own daemon thread so cancellation does not wait for the
            // withdrawal.
            if (dns != null) thread(name = "share-browse-end", isDaemon = true) { runCatching { dns.close() } }
        }
    }

    /**
     * Listener threads and the finally block may publish at the same time. Each publish reads the
     * map and sets the flow as one step.
     */
    @Synchronized
    private fun publish() {
        // Sorted by id so the order does not depend on which share resolved first.
        _found.value = services.values.sortedBy { it.id }
    }
}
