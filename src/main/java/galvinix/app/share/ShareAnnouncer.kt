package galvinix.app.share

import java.net.InetAddress

/** Makes a running share known on the local network (DNS-SD), so listeners can find it. */
fun interface ShareAnnouncer {
    /**
     * Announces [library] under [name] on [port] at [address] (every address when null), and keeps
     * it announced until cancelled, when it is withdrawn. Failing throws.
     */
    suspend fun announce(library: String, name: String, port: Int, address: InetAddress?)
}
