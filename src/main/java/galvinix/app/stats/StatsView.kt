/*
 * Builds the serializable listening-statistics screen model from ListeningStats, turning
 * millisecond totals into localized duration texts, goal captions and progress shares through a
 * TextSource. The companion's of function is the entry point and calls the private helpers for
 * each value. Week days and months become StatsBar items, each with a label, raw milliseconds and
 * formatted text.
 */
package galvinix.app.stats

import galvinix.app.ui.TextSource
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.Serializable

/** Display texts and values for the listening statistics screen. */
@Serializable
data class StatsView(
    val today: String,
    val todayGoal: String?,
    val todayShare: Float,
    val todayMet: Boolean,
    val week: String,
    val weekGoal: String?,
    val weekShare: Float,
    val weekMet: Boolean,
    val days: List<StatsBar>,
    val months: List<StatsBar>,
    val yearTitle: String,
    val year: String,
    val last12: String,
    val empty: Boolean,
) {
    companion object {
        fun of(s: ListeningStats, t: TextSource, locale: Locale): StatsView {
            // A zero or negative daily goal never counts as met, even when todayMs is 0, so the
            // screen shows no goal state without a goal.
            val todayMet = s.dailyGoalMs > 0 && s.todayMs >= s.dailyGoalMs
            val days = s.week.map {
                // The bar is flagged current only when its date equals s.today; future and met
                // come straight from the stats.
                StatsBar(
                    label = it.date.dayOfWeek.getDisplayName(TextStyle.SHORT_STANDALONE, locale),
                    ms = it.ms,
                    text = formatDuration(t, it.ms),
                    current = it.date == s.today,
                    future = it.future,
                    met = s.dailyMet(it),
                )
            }
            // Current is chosen on the original order, where the last entry is marked, so after
            // reversed() that month becomes the first bar.
            val months = s.months.mapIndexed { i, m ->
                StatsBar(
                    label = "${m.month.month.getDisplayName(TextStyle.SHORT_STANDALONE, locale)} ${m.month.year}",
                    ms = m.ms,
                    text = formatDuration(t, m.ms),
                    current = i == s.months.lastIndex,
                )
            }.reversed()
            // The empty flag requires the last-12, week and year totals to all be zero; todayMs is
            // not checked.
            return StatsView(
                today = formatDuration(t, s.todayMs),
                todayGoal = formatGoal(t, s.dailyGoalMs, todayMet),
                todayShare = formatShare(s.todayMs, s.dailyGoalMs),
                todayMet = todayMet,
                week = formatDuration(t, s.weekMs),
                weekGoal = formatGoal(t, s.weeklyGoalMs, s.weeklyMet),
                weekShare = formatShare(s.weekMs, s.weeklyGoalMs),
                weekMet = s.weeklyMet,
                days = days,
                months = months,
                yearTitle = t.text("stats_year", s.year.toString()),
                year = formatDuration(t, s.yearMs),
                last12 = formatDuration(t, s.last12Ms),
                empty = s.last12Ms == 0L && s.weekMs == 0L && s.yearMs == 0L,
            )
        }

        private fun formatDuration(t: TextSource, ms: Long) = ListeningText.duration(ms, t)

        /** No text without a goal; otherwise the "reached" text or the goal with its duration. */
        private fun formatGoal(t: TextSource, goalMs: Long, met: Boolean): String? = when {
            goalMs <= 0 -> null
            met -> t.text("stats_goal_met")
            else -> t.text("stats_goal", formatDuration(t, goalMs))
        }

        /**
         * A goal of 45 min against 30 min played gives 0.67; 45 min played against a 30 min goal
         * gives 1.5, clamped to 1. A goal of zero or below returns 0 without dividing.
         */
        private fun formatShare(ms: Long, goalMs: Long): Float =
            if (goalMs <= 0) 0f else (ms.toFloat() / goalMs).coerceIn(0f, 1f)
    }
}
