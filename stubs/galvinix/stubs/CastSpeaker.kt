// Stands in for a cast speaker on the network (the receiver a cast session plays on, and its volume).
// It sounds nothing: it fetches the URLs it is loaded with over HTTP as a receiver does, learns
// each item's length from its media, keeps its place while playing and reports its state back.
package galvinix.stubs

import galvinix.app.cast.CastRules
import galvinix.app.cast.IdleReason
import galvinix.app.cast.RemoteItem
import galvinix.app.cast.RemoteSpeaker
import galvinix.app.cast.SpeakerVolumeSink
import org.jaudiotagger.audio.AudioFileIO
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.roundToLong

/**
 * A speaker reached over HTTP. [load] fetches the item to be played from its URL and reads its
 * length from the media; playing opens the item with a Range request at the position and reads it
 * along. The position advances with [clock] at the rate set; at the end of the last item the
 * speaker goes idle with [IdleReason.FINISHED], a media it can't fetch or read gives
 * [IdleReason.ERROR]. After each change it reports through [onUpdate], as a receiver's status
 * message; its volume [level] is reported through [onVolume] on every load and every change.
 *
 * Nothing runs by itself: the place is brought up to date whenever the speaker is asked, so the end
 * is noticed by the next question. Callbacks come from inside that call, once the state is settled.
 */
class CastSpeaker(
    private val clock: () -> Long,
    private val onUpdate: () -> Unit,
    private val onVolume: (Double) -> Unit,
) : RemoteSpeaker, SpeakerVolumeSink {
    /** The speaker's own volume, 0 to 1. */
    var level = 1.0
        private set

    private var items: List<RemoteItem> = emptyList()
    private var index = 0
    private var base = 0L
    private var since = 0L
    private var rate = 1f
    private var playing = false
    private var idle: IdleReason? = null

    /** Length in ms and bytes of each item fetched, by URL. */
    private val measured = HashMap<String, Pair<Long, Long>>()
    private var stream: InputStream? = null
    private var readAt = 0L
    private val buffer = ByteArray(64 * 1024)

    override val connected = true
    override val currentUrl: String? get() = advance().let { items.getOrNull(index)?.url }
    override val currentIndex: Int get() = advance().let { index }
    override val positionMs: Long get() = advance().let { base }
    override val playWhenReady: Boolean get() = advance().let { playing }
    override val idleReason: IdleReason? get() = advance().let { idle }

    override fun load(items: List<RemoteItem>, startIndex: Int, startMs: Long) {
        close()
        measured.clear()
        this.items = items
        index = startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        base = startMs.coerceAtLeast(0L)
        playing = false
        idle = null
        // a media that can't be had was reported already
        if (items.isEmpty() || measure()) onUpdate()
        onVolume(level)
    }

    override fun clear() {
        close()
        items = emptyList()
        index = 0
        base = 0L
        playing = false
        idle = null
        onUpdate()
    }

    override fun play() {
        if (playing || items.isEmpty() || idle == IdleReason.ERROR) return
        idle = null
        playing = true
        since = clock()
        if (!start()) return
        advance()
        onUpdate()
    }

    override fun pause() {
        advance()
        playing = false
        close()
        onUpdate()
    }

    override fun seekTo(index: Int, ms: Long) {
        if (items.isEmpty()) return
        close()
        this.index = index.coerceIn(0, items.size - 1)
        base = ms.coerceAtLeast(0L)
        since = clock()
        idle = null
        if (measure() && (!playing || start())) onUpdate()
    }

    override fun setRate(rate: Float) {
        advance()
        this.rate = rate
        onUpdate()
    }

    override fun set(volume: Double) {
        level = volume.coerceIn(0.0, 1.0)
        onVolume(level)
    }

    private fun advance() {
        if (!playing) return
        val now = clock()
        var pos = base + ((now - since) * rate).toLong()
        since = now
        while (true) {
            val duration = measured[items[index].url]?.first ?: return
            if (pos < duration) break
            if (!readTo(duration)) return
            pos -= duration
            if (index == items.size - 1) {
                base = duration
                playing = false
                idle = IdleReason.FINISHED
                close()
                onUpdate()
                return
            }
            index++
            base = 0L
            if (!measure() || !start()) return
        }
        base = pos
        readTo(pos)
    }

    /** Fetches the current item whole once and reads its length from the media; false on failure. */
    private fun measure(): Boolean {
        val item = items[index]
        if (item.url in measured) return true
        return try {
            val extension = EXTENSIONS.firstOrNull { CastRules.mimeType(it) == item.mimeType }
                ?: throw IOException("unknown type ${item.mimeType}")
            val file = Files.createTempFile("speaker", ".$extension")
            try {
                request(item.url, null).inputStream.use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
                val ms = (AudioFileIO.read(file.toFile()).audioHeader.preciseTrackLength * 1000).roundToLong()
                measured[item.url] = ms to Files.size(file)
            } finally {
                Files.deleteIfExists(file)
            }
            true
        } catch (e: Exception) {
            fail()
        }
    }

    /** Opens the current item with a Range request at the position's byte; false on failure. */
    private fun start(): Boolean {
        close()
        val (duration, length) = measured[items[index].url] ?: return fail()
        readAt = if (duration <= 0L) 0L else length * base.coerceIn(0L, duration) / duration
        if (readAt >= length) return true
        return try {
            val c = request(items[index].url, readAt)
            if (c.responseCode == HttpURLConnection.HTTP_OK) readAt = 0L
            stream = c.inputStream
            true
        } catch (e: Exception) {
            fail()
        }
    }

    private fun readTo(ms: Long): Boolean {
        val s = stream ?: return true
        val (duration, length) = measured.getValue(items[index].url)
        val target = if (duration <= 0L) 0L else length * ms.coerceIn(0L, duration) / duration
        return try {
            while (readAt < target) {
                val n = s.read(buffer, 0, minOf(buffer.size.toLong(), target - readAt).toInt())
                if (n < 0) break
                readAt += n
            }
            true
        } catch (e: Exception) {
            fail()
        }
    }

    private fun request(url: String, from: Long?): HttpURLConnection {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = TIMEOUT_MS
        c.readTimeout = TIMEOUT_MS
        if (from != null) c.setRequestProperty("Range", "bytes=$from-")
        val code = c.responseCode
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            c.disconnect()
            throw IOException("HTTP $code for $url")
        }
        return c
    }

    /** The media can't be had: the speaker stops and goes idle with an error. */
    private fun fail(): Boolean {
        playing = false
        idle = IdleReason.ERROR
        close()
        onUpdate()
        return false
    }

    private fun close() {
        runCatching { stream?.close() }
        stream = null
    }

    private companion object {
        /** One file extension for each type the speaker is sent, so the media reader knows the format. */
        val EXTENSIONS = listOf("mp3", "m4a", "aac", "flac", "ogg", "wav")

        const val TIMEOUT_MS = 10_000
    }
}
