package galvinix.app.stats

import java.time.YearMonth

/** One bar of the month chart: the total for [month], zero when nothing played. */
data class MonthTotal(
    val month: YearMonth,
    val ms: Long,
)
