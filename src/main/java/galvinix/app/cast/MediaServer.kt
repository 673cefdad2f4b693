/*
 * Runs a small HTTP/1.1 server on one address with a port chosen by the system. start opens the
 * socket and an accept thread that hands each connection to its own daemon thread. publish swaps
 * in a new path table under a random token, and clear and stop empty it. Each connection reads one
 * request, asks HttpAnswer for the reply, writes the head, copies the byte window from the file's
 * MediaSource and closes. start must come before publish, which throws otherwise.
 */
package galvinix.app.cast

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * Serves the book the speaker pulls, over plain HTTP.
 *
 * It serves only files [publish] has handed it, only from the address given,
 * on a port the system picks. Every book's URLs carry a fresh random token,
 * and an unknown path is a 404.
 */
class MediaServer(
    private val bind: InetAddress,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Volatile because these fields are written by the caller's thread and read by the accept and
     * client threads.
     */
    @Volatile private var socket: ServerSocket? = null
    @Volatile private var files: Map<String, ServedFile> = emptyMap()

    /** The port, once [start] has been called. */
    fun start(): Int {
        // A second start returns the existing port instead of opening another socket.
        socket?.let { return it.localPort }
        val server = ServerSocket().apply { bind(InetSocketAddress(bind, 0)) }
        socket = server
        thread(isDaemon = true, name = "cast-server") {
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (_: IOException) {
                    // Closing the socket in stop makes accept throw, which ends this loop.
                    break
                }
                thread(isDaemon = true, name = "cast-server-client") { serve(client) }
            }
        }
        return server.localPort
    }

    /**
     * Hand a book to the speaker. Previous books' URLs stop working the
     * moment the new ones are made.
     */
    fun publish(files: List<ServedFile>, cover: ServedFile?): Published {
        val port = checkNotNull(socket) { "start() first" }.localPort

        // Sixteen random bytes, URL-safe base64 without padding, give a 22-character path segment.
        val token = ByteArray(16).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        // IPv6 literals must be bracketed in a URL, and any zone suffix after '%' is dropped.
        val host = when (bind) {
            is Inet6Address -> "[${bind.hostAddress.substringBefore('%')}]"
            else -> bind.hostAddress
        }
        val base = "http://$host:$port"

        // Paths are /token/index in list order, matching the indices of fileUrls, plus
        // /token/cover when a cover is given.
        val table = buildMap {
            files.forEachIndexed { i, f -> put("/$token/$i", f) }
            cover?.let { put("/$token/cover", it) }
        }
        // The whole map is replaced at once, so paths under an earlier token miss and get 404.
        this.files = table

        return Published(
            fileUrls = files.indices.map { "$base/$token/$it" },
            coverUrl = cover?.let { "$base/$token/cover" },
        )
    }

    /**
     * The URLs this server has handed out stop meaning anything.
     */
    fun clear() {
        files = emptyMap()
    }

    fun stop() {
        files = emptyMap()
        // An error while closing is ignored; the field is cleared either way.
        runCatching { socket?.close() }
        socket = null
    }

    private fun serve(client: Socket) {
        client.use { c ->
            try {
                // A client that goes silent for 30 seconds gets a timeout IOException, which frees
                // its thread.
                c.soTimeout = 30_000
                val input = BufferedInputStream(c.getInputStream())
                // End of stream before the request line closes the connection without a reply.
                val requestLine = readLine(input) ?: return

                var range: String? = null
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    // Header names match regardless of case; if Range appears twice, the last one
                    // wins.
                    if (colon > 0 && line.substring(0, colon).trim().equals("Range", ignoreCase = true)) {
                        range = line.substring(colon + 1).trim()
                    }
                }

                val parts = requestLine.split(' ')
                if (parts.size < 2) return
                // The query string is dropped: "GET /tok/0?x=1 HTTP/1.1" gives method GET and
                // target /tok/0.
                val (method, target) = parts[0] to parts[1].substringBefore('?')

                // The table is read once, so the answer and the file lookup below use the same map
                // even if publish runs in between.
                val table = files
                val answer = HttpAnswer.answer(method, target, range, table)

                val out = BufferedOutputStream(c.getOutputStream())
                val head = buildString {
                    append("HTTP/1.1 ").append(answer.status).append(' ').append(reason(answer.status)).append("\r\n")
                    answer.headers.forEach { (k, v) -> append(k).append(": ").append(v).append("\r\n") }
                    append("Connection: close\r\n\r\n")
                }
                // ISO-8859-1 writes each character of the head as a single byte.
                out.write(head.toByteArray(Charsets.ISO_8859_1))

                if (answer.count > 0) {
                    // The source is reopened at the answer's offset, and only the count bytes the
                    // answer announced are copied.
                    table[target]?.source?.open(answer.offset)?.use { it.copy(out, answer.count) }
                }
                out.flush()
            } catch (_: IOException) {
                // A client dropping the connection just ends the request.
            }
        }
    }

    private fun InputStream.copy(out: BufferedOutputStream, count: Long) {
        val buf = ByteArray(64 * 1024)
        var left = count
        while (left > 0) {
            // Each read asks for at most what is left; if the source ends early, the body comes
            // out shorter than Content-Length.
            val n = read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) break
            out.write(buf, 0, n)
            left -= n
        }
    }

    private fun readLine(input: InputStream): String? = buildString {
        while (true) {
            val b = input.read()
            // At end of stream, a partial line is returned as it is, or null if nothing was read.
            if (b < 0) return if (isEmpty()) null else toString()
            if (b == '\n'.code) return toString().removeSuffix("\r")
            // The check runs before appending, so a line may reach 8,193 characters before it is
            // rejected.
            if (length > 8_192) return null // an overlong line ends the request
            append(b.toChar())
        }
    }

    /**
     * Besides these three, the only status HttpAnswer produces is 404.
     */
    private fun reason(status: Int): String = when (status) {
        200 -> "OK"
        206 -> "Partial Content"
        416 -> "Range Not Satisfiable"
        else -> "Not Found"
    }
}
