package galvinix.app

import galvinix.app.cast.LocalAddress
import galvinix.app.share.ShareNetwork
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * This computer's network as a share sees it: the address [chosen] names when it names one, otherwise
 * a site-local address of the interfaces that are up ([LocalAddress.pick]). Changes are noticed by
 * looking again every [EVERY_MS].
 */
class DesktopShareNetwork(private val chosen: () -> String?) : ShareNetwork {

    override fun address(): InetAddress? =
        chosen()?.takeIf { it.isNotBlank() }?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
            ?: LocalAddress.pick(candidates(), null)

    private fun candidates(): List<LocalAddress.Candidate> = runCatching {
        NetworkInterface.networkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses }
            .map { LocalAddress.Candidate(it.address, it.networkPrefixLength.toInt()) }
    }.getOrDefault(emptyList())

    override fun watch(onChange: () -> Unit): AutoCloseable {
        val looking = Executors.newSingleThreadScheduledExecutor { Thread(it, "share-network").apply { isDaemon = true } }
        var last = address()
        looking.scheduleWithFixedDelay({
            val now = address()
            if (now != last) {
                last = now
                onChange()
            }
        }, EVERY_MS, EVERY_MS, TimeUnit.MILLISECONDS)
        return AutoCloseable { looking.shutdownNow() }
    }

    private companion object {
        const val EVERY_MS = 5_000L
    }
}
