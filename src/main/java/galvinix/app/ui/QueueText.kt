package galvinix.app.ui

import galvinix.app.playback.QueueRow
import galvinix.app.playback.QueueView
import galvinix.app.playback.UpNext

/** Builds the queue's display strings from a [TextSource]. */
object QueueText {

    /** The parts of a row's line: who it is by, which series, how long. */
    fun line(row: QueueRow, t: TextSource): String {
        // Remaining time wins when known, converted from milliseconds to seconds (90000 ms gives
        // 90.0); otherwise the full duration is shown.
        val length = row.leftMs
            ?.let { t.text("queue_left", formatDurationShort(it / 1000.0)) }
            ?: formatDurationShort(row.durationSec)
        // Blank authors are left out of the line.
        val who = row.authors.takeIf { it.isNotBlank() }
        // A null series drops out rather than leaving an empty part between separators; length is
        // always present.
        return listOfNotNull(who, row.series, length).joinToString(" · ")
    }

    /** The row's title and series, joined on one line. */
    fun then(row: QueueRow): String =
        listOfNotNull(row.title, row.series).joinToString(" · ")

    /** The subtitle under the switch on the settings screen. */
    fun summary(view: QueueView, t: TextSource): String {
        // An empty queue gets its own text instead of a zero plural; the size is passed twice,
        // once to pick the form and once to fill the text.
        val books = if (view.rows.isEmpty()) t.text("settings_queue_empty")
        else t.plural("settings_queue_books", view.rows.size, view.rows.size)
        return if (view.seriesOn) t.text("settings_queue_then_series", books) else books
    }

    /** The action label, dialog title, dialog text and confirm button for
     *  adding a book to the queue or removing it. */
    data class Ask(val label: String, val title: String, val text: String, val ok: String)

    fun ask(title: String, place: Int?, waiting: Int, bookHeld: Boolean, t: TextSource): Ask {
        /**
         * Any non-null place, including 0, means the book is already queued.
         */
        if (place != null) return Ask(
            t.text("book_queue_remove_action"),
            t.text("book_queue_remove_title"),
            t.text("book_queue_remove_text", title),
            t.text("book_queue_remove"),
        )
        // The text depends on whether books are already waiting, or a book is held.
        val ask = t.text("book_queue_add_action")
        val question = t.text("book_queue_add_title")
        val text = when {
            // Waiting books are checked first, so a held book only matters when none are waiting.
            waiting > 0 -> t.plural("book_queue_add_text", waiting, title, waiting)
            bookHeld -> t.text("book_queue_add_text_first", title)
            else -> t.text("book_queue_add_text_idle", title)
        }
        return Ask(ask, question, text, t.text("book_queue_add"))
    }

    /** The label for a book's place in the queue. */
    fun place(place: Int, t: TextSource): String = t.text("book_queue_place", place)

    /** The heading for what plays next: named by its series when it comes
     *  from a series, otherwise by the queue. */
    fun head(next: UpNext, t: TextSource): String =
        if (next.fromQueue || next.seriesLabel == null) t.text("next_in_queue", next.seconds)
        else t.text("next_in_series", next.seconds, next.seriesLabel)

    /** The head and the title after it, on one line for the mini-player. */
    fun mini(next: UpNext, t: TextSource): String = "${head(next, t)}: ${next.title}"
}
