package galvinix.app.stats

/**
 * The step menus for the goals: they snap an arbitrary value to the nearest offered step, so a goal
 * is always a round number.
 */
object Goals {
    val DAILY_MIN = listOf(0, 5, 10, 15, 20, 30, 45, 60, 90, 120)
    val WEEKLY_MIN = listOf(0, 60, 120, 180, 240, 300, 420, 600, 840, 1200)
    const val DEFAULT_HOUR = 20
    /**
     * Prompt hours offered, inclusive.
     */
    val HOURS = 6..23

    /** Nearest daily step, in minutes (0 = none). */
    fun daily(min: Int) = nearest(DAILY_MIN, min)

    /** Nearest weekly step, in minutes (0 = none). */
    fun weekly(min: Int) = nearest(WEEKLY_MIN, min)

    /** Clamp a prompt hour into the offered range. */
    fun hour(h: Int) = h.coerceIn(HOURS)

    /**
     * On a tie minBy keeps the first, lower step: daily(25) gives 20. Negative input snaps to 0.
     */
    private fun nearest(steps: List<Int>, v: Int) = steps.minBy { kotlin.math.abs(it - v) }
}
