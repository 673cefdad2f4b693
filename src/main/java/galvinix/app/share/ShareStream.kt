package galvinix.app.share

import java.io.Closeable
import java.io.InputStream

/**
 * One response body. Closing it runs [end].
 */
class ShareStream(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
    private val end: () -> Unit,
) : Closeable {
    /**
     * Only runs [end]; [body] is closed only if [end] does so.
     */
    override fun close() = end()
}
