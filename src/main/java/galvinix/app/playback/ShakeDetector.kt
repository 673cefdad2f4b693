/*
 * Holds a named list of integer gains that kotlinx.serialization can encode.
 */
package galvinix.app.playback

import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

class ShakeDetector {
    private val peaks = ArrayDeque<Long>()
    private var lastStrongAt = Long.MIN_VALUE
    private var quietUntil = Long.MIN_VALUE

    fun onSample(timeMs: Long, x: Float, y: Float, z: Float): Boolean {
        if (timeMs < quietUntil) return false
        val magnitude = sqrt(x * x + y * y + z * z)
        if (magnitude <= STRONG) return false
        // Strong samples closer together than PEAK_GAP_MS count as one peak
        val newPeak = lastStrongAt == Long.MIN_VALUE || timeMs - lastStrongAt >= PEAK_GAP_MS
        lastStrongAt = timeMs
        if (!newPeak) return false
        peaks.addLast(timeMs)
        // Drops peaks older than the window; the new peak itself always stays, since its own
        // difference is zero.
        while (timeMs - peaks.first() >= WINDOW_MS) peaks.removeFirst()
        if (peaks.size < PEAKS) return false
        // reset also clears quietUntil, so the quiet deadline must be set after it.
        reset()
        quietUntil = timeMs + QUIET_MS
        return true
    }

    fun reset() {
        peaks.clear()
        lastStrongAt = Long.MIN_VALUE
        quietUntil = Long.MIN_VALUE
    }

    companion object {
        // Acceleration magnitude a sample must exceed to count as strong
        const val STRONG = 15f
        const val PEAKS = 3
        const val WINDOW_MS = 1000L
        const val PEAK_GAP_MS = 100L
        const val QUIET_MS = 1500L
    }
}
