package galvinix.app.playback

import java.time.LocalTime
import kotlin.math.abs

/**
 * Equal from and to bounds cover the whole day. 1439 is 23:59. A length tie takes the shorter: 25
 * gives 20, not 30. minuteNow reads the system default zone.
 */
object NightSchedule {
    // Timer lengths in minutes; 0 is kept apart from the positive lengths.
    val LENGTHS = listOf(5, 10, 15, 20, 30, 45, 60, 0)

    /** Whether [minute] (0–1439) falls inside the window starting at [fromMin]
     *  and ending at [toMin]; the window wraps midnight when from > to. */
    fun contains(fromMin: Int, toMin: Int, minute: Int): Boolean =
        if (fromMin == toMin) true
        else if (fromMin < toMin) minute in fromMin until toMin
        else minute >= fromMin || minute < toMin

    /** True when night sleep is on and [minute] is inside its window. */
    fun isNight(prefs: PlaybackPrefs, minute: Int): Boolean =
        prefs.nightSleep && contains(minute(prefs.nightFromMin), minute(prefs.nightToMin), minute)

    /** Clamp a stored schedule minute into the day's bounds. */
    fun minute(value: Int): Int = value.coerceIn(0, 23 * 60 + 59)

    /** The positive entry of [LENGTHS] closest to [target];
     *  0 is only returned for an exact 0. */
    fun length(target: Int): Int =
        if (target == 0) 0 else LENGTHS.filter { it > 0 }.minBy { abs(it - target) }

    /** The current wall-clock time of day, in minutes past midnight. */
    fun minuteNow(): Int = LocalTime.now().let { it.hour * 60 + it.minute }
}
