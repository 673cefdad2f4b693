package galvinix.app.playback

import galvinix.app.ui.TextSource

/**
 * Stereo balance — which ear the book favours. A pure pan across the two
 * channels.
 *
 * The scale runs from -100 (left ear only) to +100 (right ear only), not
 * 0-100, so the centre position is visibly a *position*: 0 is "both ears
 * equal", everything else pulls toward one side.
 */
object Balance {
    const val MIN = -100
    const val MAX = 100

    /** Values are snapped to the nearest step of ten. */
    const val STEP = 10

    /**
     * Rounds to the nearest multiple of STEP, with exact halves going to the even multiple (25
     * gives 20, 35 gives 40), then caps the result: 137 gives 140, which is capped to 100.
     */
    fun clamp(value: Int): Int =
        (kotlin.math.round(value.toDouble() / STEP).toInt() * STEP).coerceIn(MIN, MAX)

    /**
     * Per-channel linear gain for a balance value. Centre is (1, 1); each
     * direction keeps the favoured ear at full volume and turns the other
     * one down.
     */
    fun channelGains(value: Int): Pair<Float, Float> {
        val v = clamp(value)
        return if (v >= 0) {
            // Right-leaning values turn the left channel down: 40 gives (0.6, 1), and 100 mutes
            // the left channel.
            Pair(1f - v / 100f, 1f)
        } else {
            // -30 gives (1, 0.7).
            Pair(1f, 1f + v / 100f)
        }
    }

    fun text(value: Int, t: TextSource): String {
        val v = clamp(value)
        return when {
            v == 0 -> t.text("balance_centre")
            // The string always gets a positive amount, so "left" carries the direction.
            v < 0 -> t.text("balance_left", -v)
            else -> t.text("balance_right", v)
        }
    }
}
