package galvinix.app.share

import java.net.InetAddress

/**
 * A share's view of the connection it is on.
 *
 * [address] is the current address, or null. [watch] calls back on changes until
 * the returned handle is closed.
 */
interface ShareNetwork {
    /**
     * Null when there is no current address; may change between calls.
     */
    fun address(): InetAddress?
    fun watch(onChange: () -> Unit): AutoCloseable
}
