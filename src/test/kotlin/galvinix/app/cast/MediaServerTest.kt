/*
 * Exercises MediaServer over loopback with plain HttpURLConnection requests. Each test publishes a
 * 100-byte file whose byte i holds the value i, so any slice can be checked, and reads back
 * status, Content-Range, Content-Length and body. One test covers byte-range handling; the other
 * covers which requests get 404, including URLs from an earlier publish or after clear. A server
 * is created and started for each test instance and stopped after each test.
 */
package galvinix.app.cast

import galvinix.app.FileMedia
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MediaServerTest {
    private val server = MediaServer(InetAddress.getLoopbackAddress()).also { it.start() }

    @AfterEach
    fun stop() = server.stop()

    private class Reply(val status: Int, val range: String?, val length: String?, val body: ByteArray)

    /**
     * Reads the body only below 300, because inputStream throws on error statuses; error replies
     * come back with an empty body.
     */
    private fun ask(url: String, range: String? = null, method: String = "GET"): Reply {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        range?.let { c.setRequestProperty("Range", it) }
        val body = if (c.responseCode < 300) c.inputStream.use { it.readBytes() } else ByteArray(0)
        return Reply(c.responseCode, c.getHeaderField("Content-Range"), c.getHeaderField("Content-Length"), body)
    }

    private fun book(dir: File): Pair<ByteArray, String> {
        val bytes = ByteArray(100) { it.toByte() }
        val file = File(dir, "01.mp3").apply { writeBytes(bytes) }
        // single() requires the publish to yield exactly one URL for the one file.
        return bytes to server.publish(listOf(ServedFile("audio/mpeg", FileMedia(file))), null).fileUrls.single()
    }

    @Test
    fun `ranges are served in part, from the end, whole when not understood, and refused past the end`(@TempDir dir: File) {
        val (bytes, url) = book(dir)
        ask(url, "bytes=10-19").let {
            assertEquals(206, it.status)
            assertEquals("bytes 10-19/100", it.range)
            assertArrayEquals(bytes.copyOfRange(10, 20), it.body)
        }
        // A suffix range: the last 5 of 100 bytes are 95 to 99.
        ask(url, "bytes=-5").let { assertEquals("bytes 95-99/100", it.range); assertArrayEquals(bytes.copyOfRange(95, 100), it.body) }
        // An end before the start is not understood, so the whole file comes back with 200.
        ask(url, "bytes=50-20").let { assertEquals(200, it.status); assertArrayEquals(bytes, it.body) }
        // A start equal to the length is out of range: 416, with the total in Content-Range.
        ask(url, "bytes=100-").let { assertEquals(416, it.status); assertEquals("bytes */100", it.range) }
        // A suffix of zero bytes cannot be satisfied either.
        ask(url, "bytes=-0").let { assertEquals(416, it.status) }
        // HEAD reports the length but sends no body.
        ask(url, method = "HEAD").let { assertEquals(200, it.status); assertEquals("100", it.length); assertEquals(0, it.body.size) }
    }

    @Test
    fun `other methods, unknown paths and the old book's URLs after a new publish or a clear are not found`(@TempDir dir: File) {
        val (_, old) = book(dir)
        assertEquals(404, ask(old, method = "POST").status)
        // Replaces the last path segment with one that was never published.
        assertEquals(404, ask(old.substringBeforeLast('/') + "/7").status)
        val (_, new) = book(dir)
        // A second publish drops the URLs of the first.
        assertEquals(404, ask(old).status)
        assertEquals(200, ask(new).status)
        // clear drops the current publish as well.
        server.clear()
        assertEquals(404, ask(new).status)
    }
}
