package galvinix.app.backup

import galvinix.app.backup.BackupPlan.Kind
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * The last time a backup was due, by the clock, so the scheduler can tell a missed one from one
 * that was not due yet.
 */
object BackupSchedule {

    /** The most recent wall-clock moment the plan said a backup was due, or null for "off". */
    fun lastDue(now: ZonedDateTime, plan: BackupPlan): ZonedDateTime? {
        if (plan.kind == Kind.OFF) return null

        // Out-of-range minutes are clamped: 1500 becomes 23:59, -5 becomes 00:00.
        val at = LocalTime.ofSecondOfDay(plan.minute.coerceIn(0, 24 * 60 - 1) * 60L)
        var day = now.toLocalDate()

        if (plan.kind == Kind.WEEKLY) {
            // The plan's weekday: today or the most recent one before it.
            val back = (now.dayOfWeek.value - plan.day.value + 7) % 7
            // For a Wednesday (3) with a Sunday (7) plan, (3 - 7 + 7) % 7 = 3 days back.
            day = day.minusDays(back.toLong())
        }

        val due = lastDueOn(at, now, day)
        // A check exactly at the due moment counts as due.
        if (due.isBefore(now) || due.isEqual(now)) return due

        // Today's is still ahead, so the last one was this day last week (or yesterday).
        val one = day.minusDays(if (plan.kind == Kind.DAILY) 1L else 7L)
        return lastDueOn(at, now, one)
    }

    /**
     * True when the plan's most recent due moment is later than [lastScheduledAt].
     */
    fun due(
        now: ZonedDateTime,
        plan: BackupPlan,
        lastScheduledAt: Long,
    ): Boolean {
        val last = lastDue(now, plan) ?: return false
        // Strictly later, so a due moment already recorded in lastScheduledAt does not run twice.
        return last.toInstant().toEpochMilli() > lastScheduledAt
    }

    /**
     * [time] on [date] in the zone of [now]; a time inside a daylight-saving gap is moved forward by
     * [ZonedDateTime.of].
     */
    private fun lastDueOn(
        time: LocalTime,
        now: ZonedDateTime,
        date: LocalDate,
    ): ZonedDateTime = ZonedDateTime.of(date, time, now.zone)

}
