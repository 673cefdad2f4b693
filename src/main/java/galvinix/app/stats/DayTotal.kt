package galvinix.app.stats

import java.time.LocalDate

/** One day's listening, for the chart. */
data class DayTotal(val date: LocalDate, val ms: Long, val future: Boolean)
