package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId

/**
 * The stop trail as pure logic, so it's covered by plain unit tests — the caller
 * only delivers transport events and supplies the clock and the sink.
 *
 * Contract with the caller:
 *  - [onLoaded] when a book has just been loaded.
 *  - [onPause] when playback goes playing→paused; repeated calls while paused are ignored.
 *  - [onPlay] when playback is about to start.
 *  - [onSeek] for seeks; it does not affect the trail.
 *  - [onAppLeft] when the app is going away.
 *  - [tick] periodically; no-op unless a pause is being traced.
 *
 * Rules:
 *  - The stop position is the position at the moment of pausing.
 *  - A provisional stop is recorded once the pause has lasted [stopDelaySec]
 *    (checked on tick, on resume and when the app is left).
 *  - It is settled ([StopSink.settle]) once the pause reaches [settleMin]
 *    minutes, or immediately when the app was left mid-pause.
 *  - A pause within [DEDUPE_MS] of the last recorded stop's position reuses that stop.
 */
class SmartTrace(
    private val sink: StopSink,
    private val clock: () -> Long,
    private val deviceId: String,
    private val chapterIndexOf: (Long) -> Int,
    var stopDelaySec: Int = 30,
    var settleMin: Int = 5,
) {
    companion object { const val DEDUPE_MS = 1_000L }

    private var library: LibraryId = LibraryId.LOCAL
    private var bookKey: String? = null

    private var pausedAt: Long? = null
    private var pausePositionMs = 0L
    private var pendingAt: Long? = null
    private var pendingSettled = false
    // The app was left during this pause — the pending stop settles right away.
    private var leftWhilePaused = false

    private var lastStopPositionMs: Long? = null
    private var lastStopAt: Long? = null

    fun onLoaded(library: LibraryId, bookKey: String) {
        this.library = library
        this.bookKey = bookKey
        // The dedupe history belongs to one book, so it is cleared on load.
        pausedAt = null; pendingAt = null; pendingSettled = false
        lastStopPositionMs = null; lastStopAt = null
    }

    fun onPause(positionMs: Long) {
        // A repeated pause keeps the first timestamp, so the pause length counts from the real
        // start.
        if (pausedAt != null) return
        pausedAt = clock(); pausePositionMs = positionMs
        pendingAt = null; pendingSettled = false; leftWhilePaused = false
    }

    fun onPlay(positionMs: Long) {
        val at = pausedAt ?: return
        // A pause shorter than stopDelaySec leaves no stop at all.
        if (pendingAt == null && clock() - at >= stopDelaySec * 1000L) recordProvisional()
        // Resuming ends the trace without settling, so a provisional stop recorded earlier stays
        // unsettled.
        pausedAt = null; pendingAt = null; pendingSettled = false; leftWhilePaused = false
    }

    fun onSeek(fromMs: Long, toMs: Long) {
        // Intentionally empty: the stop position is the one taken at pause time.
    }

    fun onAppLeft() {
        val key = bookKey ?: return
        val at = pausedAt ?: return
        leftWhilePaused = true
        if (pendingAt == null && clock() - at >= stopDelaySec * 1000L) recordProvisional()
        pendingAt?.let { if (!pendingSettled) { sink.settle(library, key, it); pendingSettled = true } }
    }

    fun tick() {
        val key = bookKey ?: return
        val at = pausedAt ?: return
        val pausedFor = clock() - at
        // For example, stopDelaySec 30 means 30_000 ms paused.
        if (pendingAt == null && pausedFor >= stopDelaySec * 1000L) recordProvisional()
        val p = pendingAt ?: return
        // The left-app flag also settles a stop recorded later by tick, when the app was left
        // before the delay passed.
        if (!pendingSettled && (leftWhilePaused || pausedFor >= settleMin * 60_000L)) {
            sink.settle(library, key, p); pendingSettled = true
        }
    }

    private fun recordProvisional() {
        val key = bookKey ?: return
        val at = pausedAt ?: return
        // Same position as the last recorded stop: adopt that stop instead of
        // recording the identical position twice.
        val lastPos = lastStopPositionMs
        // For example, last stop at 120_000 and pause at 120_500 are 500 ms apart, under
        // DEDUPE_MS, so the earlier stop is reused.
        if (lastPos != null && kotlin.math.abs(lastPos - pausePositionMs) < DEDUPE_MS && lastStopAt != null) {
            // The pending time becomes the earlier stop's time, so settle targets that stop.
            pendingAt = lastStopAt; pendingSettled = false
            return
        }
        sink.record(
            library,
            StopEntity(
                // Recorded unsettled; settled later through the sink.
                bookKey = key, positionMs = pausePositionMs,
                chapterIndex = chapterIndexOf(pausePositionMs), at = at, deviceId = deviceId,
                settled = false,
            ),
        )
        pendingAt = at; pendingSettled = false
        lastStopPositionMs = pausePositionMs; lastStopAt = at
    }
}
