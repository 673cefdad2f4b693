package galvinix.app.stats

import galvinix.app.ui.TextSource
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

object GoalReminder {

    /**
     * The reminder to show now — or null when nothing should appear:
     *  - the user has not opted in;
     *  - no goal is set;
     *  - it is earlier in the day than the chosen time;
     *  - this day has already been reminded (at most once per day).
     *
     * A goal already met stops producing reminders: nothing is left unmet.
     */
    fun due(
        now: LocalDateTime,
        stats: ListeningStats,
        remind: Boolean,
        hour: Int,
        lastShown: LocalDate?,
    ): Reminder? {
        if (!remind) return null
        if (stats.dailyGoalMs <= 0 && stats.weeklyGoalMs <= 0) return null
        val today = now.toLocalDate()
        // The stored hour is clamped first, so 3 behaves as 6.
        if (now.hour < Goals.hour(hour)) return null
        if (lastShown == today) return null

        // Null when no daily goal is set or it is already met.
        val todayLeft = (stats.dailyGoalMs - stats.todayMs).takeIf { stats.dailyGoalMs > 0 && it > 0 }
        // The weekly goal paced evenly across the days that have passed this week: the remaining
        // weekly time is shown only when listening lags behind that pace.
        val daysSoFar = ChronoUnit.DAYS.between(ListeningStats.weekStart(today), today) + 1
        // Integer division rounds down: a 420-minute goal (25,200,000 ms) expects 10,800,000 ms by
        // the third day of the week.
        val weekExpected = stats.weeklyGoalMs * daysSoFar / 7
        // Reports what remains of the whole week, not only the shortfall against the pace.
        val weekLeft = (stats.weeklyGoalMs - stats.weekMs).takeIf { stats.weeklyGoalMs > 0 && stats.weekMs < weekExpected }

        if (todayLeft == null && weekLeft == null) return null
        return Reminder(todayLeft, weekLeft)
    }

    fun text(r: Reminder, t: TextSource): String =
        listOfNotNull(
            r.todayLeftMs?.let { t.text("stats_reminder_today", ListeningText.duration(it, t)) },
            r.weekLeftMs?.let { t.text("stats_reminder_week", ListeningText.duration(it, t)) },
        ).joinToString(" · ")
}
