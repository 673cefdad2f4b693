package galvinix.app.share

import galvinix.app.cast.Answer
import galvinix.app.cast.HttpAnswer
import galvinix.app.cast.ServedFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The shared library as a small HTTPS service on the local network.
 *
 * `/info` and `/pair` are open; `/snapshot`, `/events`, `/cover/` and `/audio/` need a bearer
 * token that [ShareAccess] accepts. Each connection carries one request and is then closed.
 */
internal class ShareServer(
    private val identity: ShareIdentity,
    private val access: ShareAccess,
    internal val source: ShareSource,
    private val bind: InetAddress,
    private val clock: () -> Long = ShareServerClock,
    private val eventWaitMs: Long = 25_000L,
    private val report: (String) -> Unit = {},
) {
    // Built once from the identity and used for every connection.
    private val tls = identity.serverContext().socketFactory

    private val watchers = MutableStateFlow(0)
    // Token to the clock value when it was last seen; guarded by its own monitor, which also
    // covers the watchers count.
    private val seen = HashMap<String, Long>()
    private var run: Run? = null

    // Read-only view of the number of tokens seen within LISTENER_MS.
    val listeners: StateFlow<Int> = watchers

    /** Starts on the first free port in the range, or returns the port it is already running on. */
    @Synchronized
    fun start(firstPort: Int = SharingEngine.PORTS.first, lastPort: Int = SharingEngine.PORTS.last): Int {
        // Calling start again while running binds nothing new and keeps the existing port.
        run?.let { return it.socket.localPort }
        val socket = listen(firstPort, lastPort)
        val r = Run(socket)
        run = r
        val port = socket.localPort
        r.accepting = thread(name = "share-server:$port", isDaemon = true) {
            var listening = socket

            while (true) {
                val client = try {
                    listening.accept()
                } catch (e: IOException) {
                    // stop sets stopped before closing the socket, so an accept failure caused by
                    // stop ends the loop instead of trying to listen again.
                    if (r.stopped.value) break

                    // The socket went away while the server is still running.
                    runCatching { report(ShareLog.listeningStopped(e)) }

                    // Retries the same port until it binds again or the server stops.
                    listening = listenAgain(r, port) ?: break

                    runCatching { report(ShareLog.listeningAgain(port)) }
                    continue
                }

                // Too many connections open: refuse this one.
                if (r.open.size >= MAX_CONNECTIONS) {
                    runCatching { client.close() }
                    continue
                }
                // Added to the open set before the stopped check: a client accepted while stop
                // runs is closed either by stop's sweep of the set or by the check below.
                r.open.add(client)

                if (r.stopped.value) {
                    runCatching { client.close() }
                    break
                }

                try {
                    thread(name = "share-server:${port}-client", isDaemon = true) {
                        val doing = Doing()
                        try {
                            serve(r, client, doing)
                        } catch (e: Exception) {
                            // Failures after stop, and clients that simply went away, are not
                            // reported.
                            if (!r.stopped.value && !ShareLog.clientLeft(e)) {
                                runCatching { report(ShareLog.connectionEnded(doing.what, e)) }
                            }
                        } finally {
                            runCatching { client.close() }
                            r.open.remove(client)
                        }
                    }
                } catch (e: Throwable) {
                    runCatching { client.close() }
                    r.open.remove(client)
                }
            }
        }
        // Drops listeners that have gone quiet, once a second until the server ends.
        thread(name = "share-server:${port}-listeners", isDaemon = true) {
            // await returns true once stop releases the latch, which ends this thread.
            while (!r.ended.await(1, TimeUnit.SECONDS)) tick()
        }
        return port
    }

    /**
     * Closes the listening socket without otherwise stopping anything; the accepting thread then
     * tries to listen on the same port again.
     */
    internal fun cutListening() {
        runCatching { run?.socket?.close() }
    }

    /** Stops answering, and closes the connections in progress. */
    @Synchronized
    fun stop() {
        val r = run ?: return
        run = null
        // Set before the socket is closed, so the accepting thread and listenAgain see the stop
        // when their calls fail.
        r.stopped.value = true
        // Releasing the latch wakes listenAgain and the listener thread at once instead of after
        // their current wait.
        r.ended.countDown()
        runCatching { r.socket.close() }
        runCatching { r.accepting?.join(STOP_WAIT_MS) }
        // Runs after the bounded join, so connections accepted during shutdown are also closed,
        // unless the accepting thread is still running after STOP_WAIT_MS.
        for (client in r.open) runCatching { client.close() }
        synchronized(seen) {
            seen.clear()
            watchers.value = 0
        }
    }

    /**
     * Closes the lost socket and tries to bind the same port again every [RELISTEN_MS] until it
     * succeeds or the server stops. Returns the new socket, or null once the server has stopped.
     */
    private fun listenAgain(r: Run, port: Int): ServerSocket? {
        runCatching { r.socket.close() }

        // await returns true once the latch is released, so each try waits RELISTEN_MS first and
        // the loop ends on stop.
        while (!r.ended.await(RELISTEN_MS, TimeUnit.MILLISECONDS) && !r.stopped.value) {
            val again = ServerSocket()
            try {
                again.bind(InetSocketAddress(bind, port))
            } catch (e: IOException) {
                runCatching { again.close() }
                continue
            }
            // Stored before the stopped check so that stop or cutListening closes this socket; if
            // stop already ran, the check below closes it.
            r.socket = again
            if (r.stopped.value) {
                runCatching { again.close() }
                return null
            }
            return again
        }
        return null
    }

    /** Lets a device that has gone quiet, or whose token no longer holds, stop keeping the number up. */
    internal fun tick() {
        val now = clock()
        synchronized(seen) {
            // An entry goes when it is older than LISTENER_MS or its token is no longer allowed,
            // e.g. seen at 0 and now 60001 is dropped.
            seen.entries.removeAll { now - it.value > LISTENER_MS || !access.allows(it.key) }
            watchers.value = seen.size
        }
    }

    private fun saw(token: String) = synchronized(seen) {
        seen[token] = clock()
        watchers.value = seen.size
    }

    private fun listen(from: Int, to: Int): ServerSocket {
        var failure: IOException? = null
        // Ports are tried in order; if all fail the last failure is thrown, and an empty range
        // gives "no port".
        for (port in from..to) {
            val socket = ServerSocket()
            try {
                socket.bind(InetSocketAddress(bind, port))
                return socket
            } catch (e: IOException) {
                runCatching { socket.close() }
                failure = e
            }
        }
        throw failure ?: IOException("no port")
    }

    /** Serves one request on one connection, over TLS. */
    private fun serve(r: Run, client: Socket, doing: Doing) {
        // Set on the plain socket before wrapping, so the 10 s limit also covers the TLS handshake
        // and reading the request.
        client.soTimeout = READ_TIMEOUT_MS
        // The last argument makes closing the TLS socket also close the client socket.
        val socket = tls.createSocket(client, client.inetAddress.hostAddress, client.port, true) as SSLSocket
        socket.useClientMode = false
        socket.startHandshake()

        doing.what = "request"
        val input = BufferedInputStream(socket.getInputStream())
        // A malformed or cut-off request gets no answer; the connection is just closed.
        val request = read(input) ?: return
        val out = BufferedOutputStream(socket.getOutputStream(), 65536)

        doing.what = kind(request.path)
        answer(r, request, out)
        out.flush()
    }

    private fun read(input: InputStream): Request? {
        val line = readLine(input) ?: return null
        val parts = line.split(' ')
        if (parts.size < 2) return null

        var auth: String? = null
        var range: String? = null
        var count = 0L
        var seen = 0
        while (true) {
            val header = readLine(input) ?: return null
            if (header.isEmpty()) break
            // More than MAX_HEADERS header lines drops the request.
            if (++seen > MAX_HEADERS) return null
            val i = header.indexOf(':')
            if (i <= 0) continue
            val value = header.substring(i + 1).trim()
            when (header.substring(0, i).trim().lowercase()) {
                "authorization" -> auth = value
                "range" -> range = value
                "content-length" -> count = value.toLongOrNull() ?: return null
            }
        }

        // Bounding to 0..4096 also makes the toInt below exact.
        if (count !in 0..MAX_BODY) return null
        // Only a POST body is read; any body on other methods is left unread, since the connection
        // closes after one answer.
        val body = if (parts[0] == "POST" && count > 0) input.readNBytes(count.toInt()).also {
            if (it.size < count) return null
        } else EMPTY

        val token = auth?.let {
            // "Bearer " is seven characters; any other scheme leaves the token null, which is
            // answered with 401.
            if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else null
        }
        return Request(parts[0], parts[1], token, range, body)
    }

    private class Request(
        val method: String,
        val path: String,
        val token: String?,
        val range: String?,
        val body: ByteArray,
    )

    /** What a connection was doing when it ended, for [ShareLog]. */
    private class Doing {
        /**
         * Starts as "handshake" so a failure before a request line is read is reported as such.
         */
        @Volatile var what: String = "handshake"
    }

    /** Names the kind of request, for reporting how a connection ended. */
    private fun kind(path: String): String {
        val target = path.substringBefore('?')
        return when {
            target == "/info" -> "info"
            target == "/pair" -> "pair"
            target == "/snapshot" -> "snapshot"
            target == "/events" -> "events"
            target.startsWith("/cover/") -> "cover"
            target.startsWith("/audio/") -> "audio"
            else -> "other"
        }
    }

    private fun answer(r: Run, request: Request, out: OutputStream) {
        val began = clock()
        val target = request.path
        // Routing ignores the query; the full target is kept for the after and wait parameters.
        val path = target.substringBefore('?')
        val get = request.method == "GET"
        // Files are served for HEAD as well as GET.
        val fetch = get || request.method == "HEAD"
        when {
            path == "/info" ->
                if (get) json(out, ShareWire.json.encodeToString(ShareInfo.serializer(), source.info))
                else send(out, 404)

            path == "/pair" ->
                if (request.method == "POST") pair(request, out) else send(out, 404)

            path == "/snapshot" || path == "/events" ||
                path.startsWith("/cover/") || path.startsWith("/audio/") -> {
                val token = request.token
                if (token == null || !access.allows(token)) {
                    send(out, 401, headers = mapOf("WWW-Authenticate" to "Bearer"))
                    return
                }
                saw(token)

                when {
                    path == "/snapshot" && get ->
                        runBlocking { source.snapshot() }?.let {
                            json(out, ShareWire.json.encodeToString(ShareSnapshot.serializer(), it))
                        } ?: send(out, 503)

                    path == "/events" && get -> {
                        val wait = waitMs(target)
                        // Null means the server stopped while waiting; nothing is sent.
                        val after = awaitChange(r, after(target), wait) ?: return
                        val took = clock() - began
                        // Reported when the answer comes more than OVERRUN_MS late, e.g. wait
                        // 25000 and took 27500.
                        if (took > wait + OVERRUN_MS) {
                            runCatching { report(ShareLog.waitOverran(wait, took)) }
                        }
                        // Seen again after the wait, unless the token was revoked meanwhile.
                        if (access.allows(token)) saw(token)
                        send(
                            out, 200, "text/plain",
                            after.toString().toByteArray(Charsets.US_ASCII),
                        )
                    }

                    path.startsWith("/cover/") && fetch ->
                        segments(path, "/cover/", 1)?.get(0)
                            ?.let { file(out, request, source.cover(it), "cover") }
                            ?: send(out, 404)

                    path.startsWith("/audio/") && fetch -> {
                        // A book id and a chapter number of at most nine digits.
                        val parts = segments(path, "/audio/", 2)
                        // Nine digits at most keeps toInt from overflowing: 999999999 is below
                        // Int.MAX_VALUE.
                        val index = parts?.get(1)
                            ?.takeIf { it.isNotEmpty() && it.length <= 9 && it.all(Char::isDigit) }
                            ?.toInt()
                        file(
                            out, request,
                            if (parts != null && index != null) source.audio(parts[0], index) else null,
                            "audio",
                        )
                    }

                    else -> send(out, 404)
                }
            }

            else -> send(out, 404)
        }
    }

    private fun pair(request: Request, out: OutputStream) {
        val req = try {
            ShareWire.json.decodeFromString(
                PairRequest.serializer(), request.body.toString(Charsets.UTF_8),
            )
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization decoding errors are IllegalArgumentExceptions, so bad JSON is
            // answered with 400.
            return send(out, 400)
        }
        when (val result = access.pair(req, identity.fingerprint)) {
            is ShareAccess.Result.Paired ->
                json(out, ShareWire.json.encodeToString(PairAnswer.serializer(), result.answer))
            ShareAccess.Result.Wrong -> send(out, 403)
            ShareAccess.Result.Locked -> send(out, 429)
        }
    }

    // Takes the first parameter with that name, undecoded: "?after=5&wait=10" gives "5" for after.
    private fun query(target: String, name: String): String? =
        target.substringAfter('?', "").split('&').firstOrNull { it.startsWith("$name=") }
            ?.substring(name.length + 1)

    // A missing or non-numeric after becomes Long.MIN_VALUE, the lowest possible value.
    private fun after(target: String): Long = query(target, "after")?.toLongOrNull() ?: Long.MIN_VALUE

    // wait=10 gives 10000 ms; 0, over 25 or missing gives eventWaitMs, and no value exceeds
    // eventWaitMs.
    private fun waitMs(target: String): Long =
        query(target, "wait")?.toIntOrNull()?.takeIf { it in 1..MAX_WAIT_SEC }
            ?.let { minOf(it * 1000L, eventWaitMs) }
            ?: eventWaitMs

    /**
     * Waits up to [waitMs] for the library to move past [after]. Returns null once the server has
     * stopped, otherwise the current revision.
     */
    private fun awaitChange(r: Run, after: Long, waitMs: Long): Long? {
        runBlocking(block = RevisionWait(waitMs, this, r, after))
        return if (r.stopped.value) null else source.revision.value
    }

    /**
     * Splits a path after a known prefix into exactly [count] non-empty parts, URL-decoded with a
     * literal '+' kept as is; null otherwise.
     */
    private fun segments(path: String, prefix: String, count: Int): List<String>? {
        val parts = path.removePrefix(prefix).split('/')
        // "/audio/b/3" gives ["b", "3"]; a trailing or doubled slash yields an empty part and
        // null.
        if (parts.size != count || parts.any { it.isEmpty() }) return null
        return try {
            // '+' is escaped first because URLDecoder would turn it into a space; a bad percent
            // escape throws and gives null.
            parts.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun file(out: OutputStream, request: Request, served: ServedFile?, kind: String) {
        if (served == null) return send(out, 404)
        // Opened before the headers go out, so a source that fails can still be answered with 404.
        val answer: Answer
        val body: InputStream?
        try {
            answer = HttpAnswer.answer(request.method, FILE, request.range, mapOf(FILE to served))
            // Nothing is opened when the answer carries no bytes; otherwise the source opens at
            // the answer's offset.
            body = if (answer.count > 0) served.source.open(answer.offset) else null
        } catch (e: Exception) {
            runCatching { report(ShareLog.sourceFailed(kind, e)) }
            return send(out, 404)
        }
        // The source is closed even if writing to the client fails.
        try {
            head(out, answer.status, answer.headers)
            body?.let { copy(it, out, answer.count) }
        } finally {
            runCatching { body?.close() }
        }
    }

    private fun json(out: OutputStream, body: String) =
        send(out, 200, "application/json", body.toByteArray(Charsets.UTF_8))

    private fun send(
        out: OutputStream,
        status: Int,
        type: String? = null,
        body: ByteArray = EMPTY,
        headers: Map<String, String> = emptyMap(),
    ) {
        val all = LinkedHashMap<String, String>()
        if (type != null) all["Content-Type"] = type
        // Always present, 0 for an empty body; caller headers are added after and can replace it.
        all["Content-Length"] = body.size.toString()
        all += headers
        head(out, status, all)
        out.write(body)
    }

    private fun head(out: OutputStream, status: Int, headers: Map<String, String>) {
        val head = StringBuilder("HTTP/1.1 $status ${reason(status)}\r\n")
        for ((name, value) in headers) head.append(name).append(": ").append(value).append("\r\n")
        // Every answer is uncached and ends the connection.
        head.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n")
        // ISO-8859-1 writes one byte per header character.
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
    }

    private fun copy(from: InputStream, to: OutputStream, count: Long) {
        val buffer = ByteArray(65536)
        var left = count
        while (left > 0) {
            // Reads at most what is left, so no more than count bytes are sent; the loop stops
            // early if the source ends.
            val read = from.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            to.write(buffer, 0, read)
            left -= read
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return line.toString().removeSuffix("\r")
            // Lines longer than MAX_LINE are rejected; each byte becomes one character, and only a
            // final CR is stripped.
            if (line.length >= MAX_LINE) return null
            line.append(b.toChar())
        }
    }

    // Any status not listed here gets "Not Found" as its reason text.
    private fun reason(status: Int) = when (status) {
        200 -> "OK"
        206 -> "Partial Content"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        416 -> "Range Not Satisfiable"
        429 -> "Too Many Requests"
        503 -> "Service Unavailable"
        else -> "Not Found"
    }

    /** One thing this server is standing up: the socket it accepts on, the thread doing it, and the way out. */
    internal class Run(@Volatile var socket: ServerSocket) {
        val stopped = MutableStateFlow(false)
        val ended = CountDownLatch(1)
        val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
        @Volatile var accepting: Thread? = null
    }

    private companion object {
        const val LISTENER_MS = 60000L
        const val MAX_WAIT_SEC = 25
        const val READ_TIMEOUT_MS = 10000
        const val OVERRUN_MS = 2000L
        const val STOP_WAIT_MS = 1000L
        const val RELISTEN_MS = 500L
        const val MAX_LINE = 8192
        const val MAX_BODY = 4096L
        const val MAX_HEADERS = 64
        const val MAX_CONNECTIONS = 64

        /** What one file to serve is called, so that the headers reuse the engine's path. */
        const val FILE = "file"

        val EMPTY = ByteArray(0)
    }
}
