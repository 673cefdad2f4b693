package galvinix.app.share

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A minimal DER writer: just what [ShareIdentity]'s self-signed certificate needs. */
internal object Der {
    fun seq(vararg parts: ByteArray): ByteArray = tlv(0x30, *parts)

    fun set(vararg parts: ByteArray): ByteArray = tlv(0x31, *parts)

    /** An object identifier from its encoded body. */
    fun oid(body: ByteArray): ByteArray = tlv(0x06, body)

    fun utf8(text: String): ByteArray = tlv(0x0C, text.toByteArray(Charsets.UTF_8))

    fun int(value: BigInteger): ByteArray = tlv(0x02, value.toByteArray())

    /** Explicit context tag [n] around [inner]. */
    fun tagged(n: Int, inner: ByteArray): ByteArray = tlv(0xA0 or n, inner)

    /** UTCTime for the years 1950 to 2049, GeneralizedTime otherwise, as X.509 asks. */
    fun time(at: Instant): ByteArray {
        val utc = at.atOffset(ZoneOffset.UTC)
        return if (utc.year in 1950..2049) tlv(0x17, UTC_TIME.format(utc).toByteArray(Charsets.US_ASCII))
        else tlv(0x18, GENERALIZED_TIME.format(utc).toByteArray(Charsets.US_ASCII))
    }

    /** A bit string of whole bytes. */
    fun bits(bytes: ByteArray): ByteArray = tlv(0x03, byteArrayOf(0), bytes)

    private fun tlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val size = parts.sumOf { it.size }
        val out = ByteArrayOutputStream(size + 6)
        out.write(tag)
        if (size < 0x80) {
            out.write(size)
        } else {
            val length = BigInteger.valueOf(size.toLong()).toByteArray().dropWhile { it == 0.toByte() }
            out.write(0x80 or length.size)
            out.write(length.toByteArray())
        }
        parts.forEach(out::write)
        return out.toByteArray()
    }

    private val UTC_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'")
    private val GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'")
}
