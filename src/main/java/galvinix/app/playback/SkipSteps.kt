package galvinix.app.playback

import kotlin.math.abs

// Selectable +/- skip amounts (seconds); everything between 1 second and an hour
object SkipSteps {
    /**
     * Must stay ascending. On a tie, minBy keeps the first match, so 4 maps to 3.
     */
    val SECONDS = listOf(1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 300, 600, 900, 1200, 1800, 3600)

    // Nearest choice to a remembered value (a custom 7-second skip maps to 5)
    fun indexOf(sec: Int): Int = SECONDS.indices.minBy { abs(SECONDS[it] - sec) }
}
