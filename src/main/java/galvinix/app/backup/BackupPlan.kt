package galvinix.app.backup

import java.time.DayOfWeek
import kotlinx.serialization.Serializable

/**
 * When backups run: off, daily at [minute], or weekly on [day] at [minute].
 */
@Serializable
data class BackupPlan(
    val kind: Kind = Kind.OFF,
    /** Minute of day. */
    val minute: Int = 3 * 60,
    val day: DayOfWeek = DayOfWeek.SUNDAY,
) {
    /**
     * OFF makes lastDue return null, so due is never true.
     */
    enum class Kind { OFF, DAILY, WEEKLY }
}
