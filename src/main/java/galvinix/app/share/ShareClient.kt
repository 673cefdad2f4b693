package galvinix.app.share

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.DeserializationStrategy

/**
 * The client side of the share exchange. The sharing service's certificate is not checked against a
 * public CA; every connection is checked against the fingerprint the address was entered with, whatever
 * host name the certificate claims.
 */
class ShareClient(
    private val connectTimeoutMs: Int = 4_000,
    private val readTimeoutMs: Int = 8_000,
) {
    private val random = SecureRandom()

    /** The sharing service's self-description, and the fingerprint that guards every later call. */
    @Throws(ShareFailure::class)
    fun probe(host: String, port: Int): Pair<ShareInfo, String> {
        val seen = Seen()
        val info = call(host, port, "/info", seen) { status, c ->
            when (status) {
                HttpURLConnection.HTTP_OK -> decode(ShareInfo.serializer(), c)
                else -> throw unexpected(status)
            }
        }
        // Null means no handshake recorded a certificate, which is treated as unreachable.
        val fingerprint = seen.fingerprint ?: throw ShareFailure.Unreachable(null)
        return info to fingerprint
    }

    /** Pair with the code the sharer showed, and prove to that sharer that you typed it too. */
    @Throws(ShareFailure::class)
    fun pair(host: String, port: Int, code: String, device: String): ShareAddress {
        val (info, fingerprint) = probe(host, port)
        // The protocol is checked before any proof derived from the code is sent.
        if (info.protocol != SHARE_PROTOCOL) {
            throw ShareFailure.UnknownProtocol(info.protocol)
        }
        // 16 fresh random bytes, written as 32 lowercase hex characters. The sharer's proof then
        // answers this request only.
        val nonce = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val request = ShareWire.json.encodeToString(
            PairRequest.serializer(),
            PairRequest(
                nonce = nonce,
                proof = PairingProof.listener(code, fingerprint, nonce),
                device = device,
            ),
        )
        // Pinned to the fingerprint the probe just saw, so the pairing goes to the server that
        // described itself, and the proof ties the code to that fingerprint.
        val answer = call(host, port, "/pair", Pinned(fingerprint), null, request) { status, c ->
            when (status) {
                HttpURLConnection.HTTP_OK -> decode(PairAnswer.serializer(), c)
                HttpURLConnection.HTTP_FORBIDDEN -> throw ShareFailure.WrongCode()
                429 -> throw ShareFailure.Locked()
                else -> throw unexpected(status)
            }
        }
        // An empty token, or a proof that differs from the one computed locally from the same
        // code, fingerprint and nonce, is reported as a different server. It is not reported as a
        // wrong code.
        if (answer.token.isEmpty() ||
            !sameText(answer.proof, PairingProof.sharer(code, fingerprint, nonce))
        ) {
            throw ShareFailure.NotTheLibrary()
        }
        return ShareAddress(host, port, fingerprint, answer.token)
    }

    /** The sharer's self-description, fetched over the pinned connection. */
    @Throws(ShareFailure::class)
    fun info(at: ShareAddress): ShareInfo = call(at.host, at.port, "/info", Pinned(at.fingerprint)) { status, c ->
        when (status) {
            HttpURLConnection.HTTP_OK -> decode(ShareInfo.serializer(), c)
            else -> throw unexpected(status)
        }
    }

    @Throws(ShareFailure::class)
    fun snapshot(at: ShareAddress): ShareSnapshot {
        val snapshot = call(at.host, at.port, "/snapshot", Pinned(at.fingerprint), at.token) { status, c ->
            when (status) {
                HttpURLConnection.HTTP_OK -> decode(ShareSnapshot.serializer(), c)
                else -> throw unexpected(status)
            }
        }
        // The protocol is checked again on every snapshot, not only at pairing.
        if (snapshot.protocol != SHARE_PROTOCOL) {
            throw ShareFailure.UnknownProtocol(snapshot.protocol)
        }
        return snapshot
    }

    /** One cover's bytes. Absent means the sharer simply has none; that is not an error. */
    @Throws(ShareFailure::class)
    fun cover(at: ShareAddress, key: String, into: OutputStream): Boolean =
        call(at.host, at.port, "/cover/${segment(key)}", Pinned(at.fingerprint), at.token) { status, c ->
            when (status) {
                HttpURLConnection.HTTP_OK -> {
                    // The caller owns into, and it is left open.
                    c.inputStream.use { it.copyTo(into) }
                    true
                }
                HttpURLConnection.HTTP_NOT_FOUND -> false
                else -> throw unexpected(status)
            }
        }

    /**
     * Waits for the sharer's library to change, in one long-poll, and returns the revision the sharer
     * answers with, once it changes or the wait runs out.
     */
    @Throws(ShareFailure::class)
    fun awaitChange(at: ShareAddress, after: Long, waitSec: Int = 25): Long {
        // The wait is clamped to 1..25 s, and the read timeout is extended by it so the server can
        // hold the request. For example, wait 25 with the default 8000 ms gives 33000 ms.
        val wait = waitSec.coerceIn(1, 25)
        return call(
            at.host, at.port, "/events?after=$after&wait=$wait",
            Pinned(at.fingerprint), at.token, readTimeoutMs = wait * 1_000 + readTimeoutMs,
        ) { status, c ->
            when (status) {
                HttpURLConnection.HTTP_OK -> {
                    // At most 64 bytes are read. Anything other than a decimal revision with
                    // optional surrounding whitespace is an IOException, which call reports as
                    // Unreachable.
                    val body = c.inputStream.use { it.readNBytes(64) }
                    String(body, Charsets.US_ASCII).trim().toLongOrNull()
                        ?: throw IOException("not a revision")
                }
                else -> throw unexpected(status)
            }
        }
    }

    /**
     * Where a track lives, with the library it came from appended as the fragment, so it can be read
     * back off the reference (see [audioLibrary]).
     */
    fun audioRef(at: ShareAddress, library: String, key: String, index: Int): String =
        audioUrl(at, key, index) + "#${segment(library)}"

    /**
     * The library a share reference names, if it is one. A reference without a fragment, or one that
     * does not decode, names none.
     */
    fun audioLibrary(ref: String): String? =
        if (!ref.startsWith("https://", ignoreCase = true)) {
            null
        } else {
            // A '#' as the last character names no library. So does a fragment that fails to
            // decode or decodes to an empty string.
            ref.indexOf('#').takeIf { it >= 0 && it != ref.length - 1 }
                ?.let { runCatching { URLDecoder.decode(ref.substring(it + 1), "UTF-8") }.getOrNull() }
                ?.takeIf { it.isNotEmpty() }
        }

    /**
     * The address a stored share reference streams from right now: its path on the sharer's current
     * address, without the library fragment.
     */
    fun audioNow(at: ShareAddress, ref: String): String? {
        val pathStart = ref.indexOf('/', "https://".length)
        return if (pathStart < 0) null else base(at.host, at.port) + ref.substring(pathStart).substringBefore('#')
    }

    fun audioUrl(at: ShareAddress, key: String, index: Int): String =
        "${base(at.host, at.port)}/audio/${segment(key)}/$index"

    private fun base(host: String, port: Int): String {
        val authority = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return "https://$authority:$port"
    }

    /** A path segment, URL-encoded with a space written as `%20` rather than `+`. */
    private fun segment(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /**
     * Opens one audio resource and leaves it open, the body untouched, so it can be handed to a player.
     * [range] is sent as a `Range` header verbatim and the response status is whatever the sharing
     * service answered. Closing the stream closes the connection with its sockets.
     */
    @Throws(ShareFailure::class)
    fun audio(
        at: ShareAddress,
        key: String,
        index: Int,
        range: String?,
        head: Boolean = false,
        readTimeoutMs: Int = this.readTimeoutMs,
    ): ShareStream {
        // The sockets are recorded so closing can reach them even in the middle of a read.
        val trust = Pinned(at.fingerprint)
        val sockets = Sockets()
        val c = open(
            at.host, at.port, "/audio/${segment(key)}/$index",
            trust, at.token, method = if (head) "HEAD" else "GET", range = range, sockets = sockets,
            readTimeoutMs = readTimeoutMs,
        )
        // Closing the recorded sockets first makes a read blocked on another thread fail instead
        // of waiting out its timeout.
        val close = {
            sockets.closeAll()
            runCatching { c.disconnect() }; Unit
        }
        return try {
            val status = c.responseCode
            val headers = AUDIO_HEADERS
                .mapNotNull { name -> c.getHeaderField(name)?.let { name to it } }
                .toMap()
            // For HEAD or a non-2xx status, the body is never read and the caller gets an empty
            // stream.
            val body = if (head || status !in 200..299) {
                InputStream.nullInputStream()
            } else {
                c.inputStream
            }
            ShareStream(status, headers, body, close)
        } catch (e: Exception) {
            // The caller never receives close on failure, so the connection is torn down here.
            close()
            throw ShareFailure.Unreachable(e)
        }
    }

    private fun <T> call(
        host: String,
        port: Int,
        path: String,
        trust: Trust,
        token: String? = null,
        body: String? = null,
        readTimeoutMs: Int = this.readTimeoutMs,
        read: (status: Int, connection: HttpsURLConnection) -> T,
    ): T {
        val c = open(host, port, path, trust, token, body, readTimeoutMs)
        return try {
            // A ShareFailure raised by read passes through unchanged. Any other exception is
            // mapped below.
            read(c.responseCode, c)
        } catch (e: ShareFailure) {
            throw e
        } catch (e: Exception) {
            // A refused certificate means a different server answered, not that none could be reached.
            throw if (trust.refused) ShareFailure.NotTheLibrary() else ShareFailure.Unreachable(e)
        } finally {
            // The connection is always closed when read returns. The body must be consumed inside
            // read, not later.
            runCatching { c.disconnect() }
        }
    }

    private fun open(
        host: String,
        port: Int,
        path: String,
        trust: Trust,
        token: String?,
        body: String? = null,
        readTimeoutMs: Int = this.readTimeoutMs,
        method: String? = null,
        range: String? = null,
        sockets: Sockets? = null,
    ): HttpsURLConnection {
        var connection: HttpsURLConnection? = null
        return try {
            // A new context and trust manager for each connection, so the refused flag and the
            // seen fingerprint describe this connection only.
            val context = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trust), null)
            }
            val c = URL("${base(host, port)}$path").openConnection(Proxy.NO_PROXY) as HttpsURLConnection
            connection = c
            c.sslSocketFactory = sockets?.wrap(context.socketFactory) ?: context.socketFactory
            // The certificate's host name is ignored, because the fingerprint check alone decides
            // the identity.
            c.hostnameVerifier = ANY_NAME
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            c.useCaches = false
            // A redirect comes back as its own status, which the callers treat as unexpected.
            c.instanceFollowRedirects = false
            // One exchange per connection.
            c.setRequestProperty("Connection", "close")
            // Ask for the body as it is, uncompressed.
            c.setRequestProperty("Accept-Encoding", "identity")
            if (!token.isNullOrEmpty()) {
                c.setRequestProperty("Authorization", "Bearer $token")
            }
            if (range != null) {
                c.setRequestProperty("Range", range)
            }
            if (method != null) {
                // A body below overrides any method given here and forces POST.
                c.requestMethod = method
            }
            if (body != null) {
                val raw = body.toByteArray(Charsets.UTF_8)
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(raw) }
            }
            // Reading the status sends the request. A 401 on any call becomes NeedsCode here,
            // before any caller's status handling runs.
            if (c.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw ShareFailure.NeedsCode()
            }
            c
        } catch (e: Exception) {
            runCatching { connection?.disconnect() }
            // A ShareFailure passes through as it is. Otherwise a refused certificate takes
            // precedence over the underlying error.
            throw when {
                e is ShareFailure -> e
                trust.refused -> ShareFailure.NotTheLibrary()
                else -> ShareFailure.Unreachable(e)
            }
        }
    }

    private fun <T> decode(
        serializer: DeserializationStrategy<T>,
        c: HttpsURLConnection,
    ): T = ShareWire.json.decodeFromString(serializer, c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8))

    private fun unexpected(status: Int) = IOException("status $status")

    /** Every socket one audio request opens, so teardown can reach them all. */
    internal class Sockets {
        private val made = ConcurrentLinkedQueue<Socket>()
        fun keep(s: Socket?) {
            if (s != null) made.add(s)
        }
        // Sockets may still be added while this runs. A failure closing one does not stop the
        // rest.
        fun closeAll() = made.forEach { runCatching { it.close() } }

        /** [f] with every socket it creates recorded here. */
        fun wrap(f: SSLSocketFactory): SSLSocketFactory = RecordingSocketFactory(f, this)
    }

    /** A trust manager that records whether a server certificate was refused. */
    private abstract class Trust : X509TrustManager {
        /** Whether any server certificate has been refused on this connection. */
        @Volatile
        var refused = false
        /**
         * This manager only judges servers, so every client chain is refused.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("not a server")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private class Pinned(fingerprint: String) : Trust() {
        private val pinned = PinnedTrust.trustManager(fingerprint)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // The flag is set before rethrowing, so the caller's catch already sees it.
            try { pinned.checkServerTrusted(chain, authType) } catch (e: CertificateException) { refused = true; throw e }
        }
    }

    /** Accepts whatever certificate is there, and remembers its fingerprint for the caller to judge. */
    private class Seen : Trust() {
        @Volatile
        var fingerprint: String? = null
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // Only the leaf certificate is fingerprinted. A missing or empty chain is refused.
            fingerprint = chain?.firstOrNull()?.let { ShareIdentity.fingerprintOf(it) }
                ?: throw CertificateException("no certificate")
        }
    }

    companion object {
        /** Host names are not checked; the pinned fingerprint identifies the sharer. */
        private val ANY_NAME = HostnameVerifier { _, _ -> true }

        /** The response headers [audio] passes on. */
        val AUDIO_HEADERS = listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges")
    }
}
