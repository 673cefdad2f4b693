package galvinix.app.cast

import java.net.Inet4Address
import java.net.InetAddress

object LocalAddress {

    /**
     * Picks a site-local IPv4 address, preferring one on the speaker's subnet.
     *
     * @param candidates addresses the phone holds, with their subnet size.
     * @param speaker the speaker's address, if known.
     */
    fun pick(candidates: List<Candidate>, speaker: InetAddress?): InetAddress? {
        // Only site-local IPv4 addresses are ever returned. IPv6 and public addresses are dropped
        // here.
        val local = candidates.filter { it.address is Inet4Address && it.address.isSiteLocalAddress }

        val onTheSpeakersSubnet = if (speaker is Inet4Address) {
            local.firstOrNull { it.sharesSubnetWith(speaker) }
        } else {
            null
        }

        return onTheSpeakersSubnet?.address ?: local.firstOrNull()?.address
    }

    data class Candidate(val address: InetAddress, val prefixLength: Int)

    private fun Candidate.sharesSubnetWith(other: Inet4Address): Boolean {
        val bits = prefixLength.coerceIn(0, 32)
        /**
         * A /24 gives 0xFFFFFF00. Zero bits is handled apart because an Int shift by 32 leaves -1,
         * not 0.
         */
        val mask = if (bits == 0) 0 else -1 shl (32 - bits)
        return address.toInt() and mask == other.toInt() and mask
    }

    private fun InetAddress.toInt(): Int = address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
}
