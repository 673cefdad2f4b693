package galvinix.app.notes

import galvinix.app.ui.TextSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Debounce for autosaving a note: every change starts the wait again, and once `waitMs` has passed with
// nothing new the note is due to be written. Only measures the times the caller passes in.
class NoteSave(
    private val waitMs: Long = WAIT_MS,
) {
    /**
     * Null while nothing waits; otherwise the time of the latest change, not the first.
     */
    private var lastChange: Long? = null

    // The text just changed: start the wait again from now.
    fun changed(nowMs: Long) {
        // Each change moves the due time on: changes at 1000 and 2500 with the 3000 ms wait come
        // due at 5500, not 4000.
        lastChange = nowMs
    }

    // The write landed: nothing waits now.
    fun saved(nowMs: Long) {
        lastChange = null
    }

    // A change is waiting to be written.
    val unsaved: Boolean
        get() = lastChange != null

    // A change is waiting and its wait has run out.
    fun due(nowMs: Long): Boolean {
        val at = dueAt()
        // Due from the exact due time onward, so due(5500) is already true.
        return at != null && nowMs >= at
    }

    // When the waiting change comes due, or null when nothing waits.
    fun dueAt(): Long? = lastChange?.let { it + waitMs }

    companion object {
        const val WAIT_MS = 3_000L

        // The "saved" hint line: the short localized time of day of `atMs` in `zone`.
        fun savedLine(atMs: Long, t: TextSource, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String {
            val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
                .format(Instant.ofEpochMilli(atMs).atZone(zone))
            return t.text("my_notes_saved", time)
        }
    }
}
