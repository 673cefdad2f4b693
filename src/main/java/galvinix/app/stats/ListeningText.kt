package galvinix.app.stats

import galvinix.app.ui.TextSource

/** Localized rendering of a listened-time duration. */
object ListeningText {
    /** Hours and/or minutes, floored to whole minutes. */
    fun duration(
        ms: Long,
        t: TextSource,
    ): String {
        // Flooring means anything under 60,000 ms renders as zero minutes. For example, 5,400,000
        // ms is 90 minutes, shown as 1 h 30.
        val totalMin = (ms.coerceAtLeast(0) / 60_000).toInt()
        val h = totalMin / 60
        val m = totalMin % 60
        // The zero-hour check comes first, so zero renders as minutes.
        return when {
            h == 0 -> t.text("stats_min", m)
            m == 0 -> t.text("stats_h", h)
            else -> t.text("stats_h_min", h, m)
        }
    }
}
