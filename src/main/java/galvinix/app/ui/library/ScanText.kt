package galvinix.app.ui.library

import galvinix.app.ui.TextSource

/**
 * Status line while the scan runs: queued, online identification with a count,
 * plain detection, or the file count.
 */
object ScanText {
    fun of(s: ScanStatus, t: TextSource): String = when {
        // A scan that is not running always shows queued, whatever the counts.
        !s.running -> t.text("library_scanning_queued")
        // Without a positive total, online detection uses the plain detection line.
        s.detecting && s.online && s.total > 0
            -> t.text("library_scanning_online", s.done, s.total)
        s.detecting -> t.text("library_scanning_detect")
        else -> t.text("library_scanning", s.done, s.total)
    }
}
