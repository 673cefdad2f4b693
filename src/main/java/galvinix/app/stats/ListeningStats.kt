package galvinix.app.stats

import galvinix.app.data.ListeningEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeParseException
import java.time.temporal.TemporalAdjusters

/**
 * Listening totals bucketed by day and by month, relative to a given "today".
 * Weeks always start on Monday.
 */
data class ListeningStats(
    /** The week grid's anchor and the month chart's end. */
    val today: LocalDate,
    /** Monday..Sunday of *today*'s week, newest last; empty days are zero, future days flagged. */
    val week: List<DayTotal>,
    /** The last 12 months ending with *today*'s month, oldest first; empty months are zero. */
    val months: List<MonthTotal>,
    /** Sum of [months] — the "last 12 months" total. */
    val last12Ms: Long,
    /** *today*'s calendar year (label). */
    val year: Int,
    /** Calendar year-to-date total (this year, not a rolling 12 months). */
    val yearMs: Long,
    /** Daily goal in ms; 0 = no goal set. */
    val dailyGoalMs: Long,
    /** Weekly goal in ms; 0 = no goal set. */
    val weeklyGoalMs: Long,
) {
    /** Total listened today. */
    val todayMs: Long get() = week.firstOrNull { it.date == today }?.ms ?: 0L

    /** Total listened across this week. */
    val weekMs: Long get() = week.sumOf { it.ms }

    /** Whether a given day cleared the daily goal. */
    fun dailyMet(day: DayTotal): Boolean = dailyGoalMs > 0 && day.ms >= dailyGoalMs

    /** Whether this week cleared the weekly goal. */
    val weeklyMet: Boolean get() = weeklyGoalMs > 0 && weekMs >= weeklyGoalMs

    companion object {
        /**
         * Goals are given in whole minutes and multiplied by this Long, so the product is a Long
         * and cannot overflow Int. For example, a 30-minute goal is 1,800,000 ms.
         */
        private const val MINUTE = 60_000L

        /** The Monday starting the week that contains [day]. */
        fun weekStart(day: LocalDate): LocalDate = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

        /**
         * Bucket raw listening rows into the chart windows. Rows whose day
         * can't be parsed are skipped, negative durations count as zero, and
         * rows falling on the same day are summed.
         *
         * The goals arrive in minutes and are stored here in ms.
         */
        fun of(
            rows: List<ListeningEntity>,
            today: LocalDate,
            dailyGoalMin: Int = 0,
            weeklyGoalMin: Int = 0,
        ): ListeningStats {
            // Every chart is derived from this per-day map, so the skip, clamp and sum rules below
            // apply to the week, the months and the year alike.
            val byDay = HashMap<LocalDate, Long>()
            for (r in rows) {
                val d =
                    try {
                        LocalDate.parse(r.day)
                    } catch (e: DateTimeParseException) {
                        // Rows with an unreadable day are dropped entirely rather than counted
                        // under some other date.
                        continue
                    }
                // Clamping happens before the merge, so a negative row adds nothing and cannot
                // lower the day's total.
                byDay.merge(d, r.ms.coerceAtLeast(0L)) { a, b -> a + b }
            }

            val monday = weekStart(today)
            val week = (0L..6L).map { offset ->
                val date = monday.plusDays(offset)
                // Days after today are flagged but still show any total recorded for them.
                DayTotal(date, byDay[date] ?: 0L, future = date.isAfter(today))
            }

            val byMonth = HashMap<YearMonth, Long>()
            // Month sums include every parsed day, not just those inside this week.
            for ((date, ms) in byDay) byMonth.merge(YearMonth.from(date), ms) { a, b -> a + b }

            val currentMonth = YearMonth.from(today)
            // Offset 11 is eleven months before today's month, so the list runs oldest first and
            // may cross into the previous year.
            val months = (11L downTo 0L).map { offset ->
                val m = currentMonth.minusMonths(offset)
                MonthTotal(m, byMonth[m] ?: 0L)
            }

            // The year-to-date total is the calendar year (this year's months),
            // not the rolling 12 months.
            val year = today.year
            val yearMs = byMonth.filterKeys { it.year == year }.values.sum()
            return ListeningStats(
                today = today,
                week = week,
                months = months,
                last12Ms = months.sumOf { it.ms },
                year = year,
                yearMs = yearMs,
                dailyGoalMs = dailyGoalMin.coerceAtLeast(0) * MINUTE,
                weeklyGoalMs = weeklyGoalMin.coerceAtLeast(0) * MINUTE,
            )
        }
    }
}
