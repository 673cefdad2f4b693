// Stands in for the device's audio engine (the host player that decodes and sounds the book).
// It plays no sound: it keeps the items, the place and the settings, reads each item's media
// through the program as a player would, and reports the end of the last item and failures.
package galvinix.stubs

import galvinix.app.cast.MediaSource
import galvinix.app.playback.Equalizer
import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerPort
import java.io.InputStream

/**
 * A silent [PlayerPort]. While playing, the position advances with [clock] at [speed] and moves on
 * to the next item at the end of one, [durationMs] giving each item's length. When an item starts
 * playing, its media is opened through [open] at the byte offset of the position and read along
 * while playing. [onEnded] is called once the last item has played to its end, [onError] when the
 * media can't be opened or read; playback stops in both cases.
 *
 * Nothing runs by itself: the place is brought up to date whenever the port is used, so the end is
 * noticed by the next call (the controller's tick). Callbacks come from inside that call, once the
 * port's state is settled. Used from one thread at a time, as the controller is.
 */
class AudioEngine(
    private val clock: () -> Long,
    private val durationMs: (PlayerItem) -> Long,
    private val open: (PlayerItem) -> MediaSource,
    private val onEnded: () -> Unit,
    private val onError: (String) -> Unit,
) : PlayerPort {
    private var items: List<PlayerItem> = emptyList()
    private var index = 0

    /** Position in the current item at [since]. */
    private var base = 0L
    private var since = 0L
    private var playing = false

    private var stream: InputStream? = null
    private var length = 0L
    private var readAt = 0L
    private val buffer = ByteArray(64 * 1024)

    override var skipSilence = false
    override var boostDb = 0
    override var volume = 1f
    override var equalizer: List<Int> = List(Equalizer.BANDS_HZ.size) { 0 }
    override var balance = 0

    override var speed = 1f
        set(value) {
            advance()
            field = value
        }

    override val positionMs: Long get() = advance().let { base }
    override val currentItemIndex: Int get() = advance().let { index }
    override val isPlaying: Boolean get() = advance().let { playing }

    override fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long) {
        close()
        playing = false
        this.items = items
        index = startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        base = startMs.coerceAtLeast(0L)
    }

    override fun play() {
        if (playing || items.isEmpty()) return
        playing = true
        since = clock()
        if (start()) advance()
    }

    override fun pause() {
        advance()
        playing = false
        close()
    }

    override fun seekTo(index: Int, ms: Long) {
        if (items.isEmpty()) return
        close()
        this.index = index.coerceIn(0, items.size - 1)
        base = ms.coerceAtLeast(0L)
        since = clock()
        if (playing) start()
    }

    /** Brings the place up to date with the clock, reading the media along and moving across items. */
    private fun advance() {
        if (!playing) return
        val now = clock()
        var pos = base + ((now - since) * speed).toLong()
        since = now
        while (true) {
            val item = items[index]
            val duration = durationMs(item).coerceAtLeast(0L)
            if (pos < duration) break
            if (!readTo(duration)) return
            pos -= duration
            if (index == items.size - 1) {
                base = duration
                playing = false
                close()
                onEnded()
                return
            }
            index++
            base = 0L
            if (!start()) return
        }
        base = pos
        readTo(pos)
    }

    /** Opens the current item's media at the position's byte offset; false when that failed. */
    private fun start(): Boolean {
        close()
        val item = items[index]
        return try {
            val source = open(item)
            length = source.length
            readAt = byteAt(item, base)
            if (readAt < length) stream = source.open(readAt)
            true
        } catch (e: Exception) {
            fail("Can't open ${item.title}: ${e.message ?: e}")
        }
    }

    /** Reads the open media up to the byte of [ms] in the current item; false when reading failed. */
    private fun readTo(ms: Long): Boolean {
        val s = stream ?: return true
        val target = byteAt(items[index], ms)
        return try {
            while (readAt < target) {
                val n = s.read(buffer, 0, minOf(buffer.size.toLong(), target - readAt).toInt())
                if (n < 0) break
                readAt += n
            }
            true
        } catch (e: Exception) {
            fail("Can't read ${items[index].title}: ${e.message ?: e}")
        }
    }

    private fun byteAt(item: PlayerItem, ms: Long): Long {
        val duration = durationMs(item)
        return if (duration <= 0L) 0L else length * ms.coerceIn(0L, duration) / duration
    }

    private fun fail(message: String): Boolean {
        playing = false
        close()
        onError(message)
        return false
    }

    private fun close() {
        runCatching { stream?.close() }
        stream = null
    }
}
