package galvinix.app.share

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import javax.net.ssl.SSLException
import kotlin.text.RegexOption

/**
 * Builds the log lines of sharing and listening.
 *
 * A failure is named by its class. A message is quoted only for network and TLS
 * exceptions, and then it is scrubbed first: addresses lose everything after the
 * host, long token-like runs are replaced, and the result is cut short.
 */
object ShareLog {

    /** The tag every line is filed under. */
    const val TAG = "abz-share"

    /** The first six characters of an id, enough to tell ids apart in the log. */
    fun short(id: String): String = id.take(6)

    /**
     * What a failure was: for an unreachable sharer, the first cause that is not
     * itself an unreachable sharer; for an unknown protocol, the protocol; for any
     * other share failure, its class name; otherwise the exception as [error] words it.
     */
    fun what(e: Throwable): String = when {
        // Nested Unreachable wrappers are skipped, at most eight causes deep. The cause is worded
        // with foreign set, so a plain IOException's message is scrubbed and quoted.
        e is ShareFailure.Unreachable -> "Unreachable" + generateSequence(e.cause) { it.cause }.take(8)
            .firstOrNull { it !is ShareFailure.Unreachable }?.let { " (${it.error(foreign = true)})" }.orEmpty()
        e is ShareFailure.UnknownProtocol -> "UnknownProtocol ${e.protocol}"
        // The specific branches come first because when takes the first matching branch.
        e is ShareFailure -> e.name()
        else -> e.error(foreign = false)
    }

    /**
     * Drops the package and outer classes: "a.b.Outer$Inner" gives "Inner".
     */
    private fun Throwable.name(): String = javaClass.name.substringAfterLast('.').substringAfterLast('$')

    /**
     * One failure as a line: the bare status code when a plain IOException carries
     * one, otherwise the class name, the scrubbed message for network and TLS
     * exceptions (and for plain IOExceptions when [foreign] is set), and the class
     * of the deepest cause within eight levels.
     */
    private fun Throwable.error(foreign: Boolean): String {
        val reason = message
        // Exact class only, so subclasses such as SocketException never take the status form.
        val bare = javaClass == IOException::class.java
        if (bare && reason != null) {
            // The whole message must match: "status 503" gives "status 503", but "status 5031"
            // falls through.
            STATUS.matchEntire(reason)?.let { return "status ${it.groupValues[1]}" }
        }
        val className = javaClass.name
        // Messages of any other class are never quoted, only the class is named.
        val words = if (reason != null && (className.startsWith("java.net.") ||
                className.startsWith("javax.net.ssl.") || (foreign && bare))) ": ${scrub(reason)}" else ""
        // take(8) bounds the walk even if the causes form a loop.
        val under = generateSequence(cause) { it.cause }.take(8).lastOrNull()?.let { " <- ${it.name()}" }.orEmpty()
        return name() + words + under
    }

    /** A message with every address cut down to scheme and host, long tokens replaced, and the length bounded. */
    fun scrub(text: String): String {
        return text.replace(ADDRESS) { it.groupValues[1] }.replace(LONG, "\u2026").take(MAX_LENGTH)
    }

    fun listenFailed(library: String, call: String, at: ShareAddress, e: Throwable): String =
        "listen ${short(library)} $call at ${at.host}:${at.port} failed: ${what(e)}"

    fun listenAnswered(library: String, call: String): String =
        "listen ${short(library)} $call: the sharer answered when asked again"

    fun listenReach(library: String, from: Reach, to: Reach): String =
        "listen ${short(library)} reach $from -> $to"

    fun audioFailed(stage: String, status: Int?, e: Throwable): String =
        "listen audio $stage failed: ${status?.let { "status $it" } ?: e.error(foreign = true)}"

    fun sharingStarted(port: Int, everyAddress: Boolean, fingerprint: String): String =
        "sharer started on port $port${" (every address)".takeIf { everyAddress }.orEmpty()}, certificate ${short(fingerprint)}"

    fun sharingNotStarted(e: Throwable): String =
        "sharer did not start: ${e.error(foreign = false)}"

    fun sharingStopped(reason: String): String =
        "sharer stopped: $reason"

    fun notAnnounced(e: Throwable): String =
        "sharer not announced: ${e.error(foreign = false)}"

    fun listeners(count: Int): String =
        "sharer listeners: $count"

    fun notKeptAwake(why: String): String =
        "sharer not kept awake: $why"

    fun listeningStopped(e: Throwable): String =
        "sharer stopped listening: ${e.error(foreign = false)}"

    fun listeningAgain(port: Int): String =
        "sharer listens again on port $port"

    fun connectionEnded(stage: String, e: Throwable): String =
        "sharer connection ended at $stage: ${e.error(foreign = false)}"

    /** Only the class of the failure is logged, never its message. */
    fun sourceFailed(stage: String, e: Throwable): String =
        "sharer $stage: the file could not be opened: ${e.name()}"

    fun waitOverran(askedMs: Long, tookMs: Long): String =
        "sharer events: a wait of $askedMs ms took $tookMs ms"

    private val STATUS = Regex("status (\\d{3})")

    /** A web address in a message; group 1 is its scheme and host. */
    private val ADDRESS = Regex("(https?://[^/\\s]+)/\\S*", RegexOption.IGNORE_CASE)

    /** Runs of sixteen or more letters, digits, underscores or dashes, such as tokens and ids. */
    private val LONG = Regex("[A-Za-z0-9_-]{16,}")

    /** How many characters of a scrubbed message are kept. */
    private const val MAX_LENGTH = 160

    /** Words in a TLS failure's message that mean the peer went away. */
    private val LEFT = Regex("""broken pipe|connection reset|closed""", RegexOption.IGNORE_CASE)

    /**
     * Whether a failure, or one of its first causes, is a socket or end-of-stream
     * failure, or a TLS failure whose message says the connection broke or closed.
     */
    fun clientLeft(e: Throwable): Boolean = generateSequence(e) { it.cause }.take(8).any {
        // The eight includes e itself, so only seven causes are checked.
        when (it) {
            is SocketException, is EOFException -> true
            is SSLException -> LEFT.containsMatchIn(it.message.orEmpty())
            else -> false
        }
    }
}
