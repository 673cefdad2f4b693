package galvinix.app.stats

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Turns the player's tick stream into per-day listening time, persisted in chunks — it never
 * writes on every tick.
 *
 * Accuracy rules:
 *  - an interruption of more than [MAX_GAP_MS] between ticks adds nothing (the gap guard),
 *  - wall time elapsed is counted, not content heard,
 *  - time crossing midnight is split by day, so a late session credits the days it actually used,
 *  - a [tick] with `playing = false` flushes and spans nothing.
 */
class ListeningMeter(
    private val clock: () -> Long,
    private val zone: () -> ZoneId,
    private val write: (day: LocalDate, ms: Long) -> Unit,
) {
    private var lastTick: Long? = null
    private var lastFlush = 0L
    private val pending = mutableMapOf<LocalDate, Long>()

    /** `playing` is what the player IS, not what it was. */
    fun tick(playing: Boolean) {
        val now = clock()
        // Clearing lastTick means the paused time is never counted when playback resumes.
        if (!playing) {
            lastTick = null
            flush()
            return
        }
        val prev = lastTick
        if (prev == null) {
            // The first playing tick only opens a span; the time before it counts nothing.
            lastFlush = now
        } else {
            val gap = now - prev
            // A gap that big means we were not listening (call, Doze, app switch): count nothing.
            if (gap in 1..MAX_GAP_MS) add(prev, now)
        }
        lastTick = now
        // Flushes at most once per 30 s of continuous play.
        if (now - lastFlush >= FLUSH_MS) flush()
    }

    /** Write what is buffered. */
    fun flush() {
        // Reset even when nothing is pending, so the 30 s window restarts.
        lastFlush = clock()
        if (pending.isEmpty()) return
        // Copied and cleared before writing, so the buffer is empty while write runs.
        val snapshot = pending.toList()
        pending.clear()
        snapshot.forEach { (day, ms) -> write(day, ms) }
    }

    private fun add(fromMs: Long, toMs: Long) {
        val z = zone()
        val d1 = Instant.ofEpochMilli(fromMs).atZone(z).toLocalDate()
        val d2 = Instant.ofEpochMilli(toMs).atZone(z).toLocalDate()
        if (d1 == d2) {
            pending.merge(d2, toMs - fromMs, Long::plus)
            return
        }
        // Crossed midnight: split at the instant the new day starts.
        val midnight = d2.atStartOfDay(z).toInstant().toEpochMilli()
        // Ticks at 23:59:50 and 00:00:05 credit 10,000 ms to the old day and 5,000 ms to the new
        // one.
        if (midnight > fromMs) pending.merge(d1, midnight - fromMs, Long::plus)
        if (toMs > midnight) pending.merge(d2, toMs - midnight, Long::plus)
    }

    companion object {
        /** Longer than this between two ticks = we were not listening. */
        const val MAX_GAP_MS = 15_000L
        const val FLUSH_MS = 30_000L
    }
}
