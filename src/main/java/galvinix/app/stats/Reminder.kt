package galvinix.app.stats

/** Time still left today and this week; either may be `null`. */
data class Reminder(
    val todayLeftMs: Long?,
    val weekLeftMs: Long?,
)
