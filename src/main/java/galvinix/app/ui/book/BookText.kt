package galvinix.app.ui.book

import galvinix.app.data.ProgressEntity
import galvinix.app.data.StopEntity
import galvinix.app.playback.PlayerController
import galvinix.app.ui.TextSource
import galvinix.app.ui.formatTime

/** Pure label helpers — no Android deps. */
object BookText {
    /**
     * The play button's label. Resumable books say where they stopped;
     * unstarted and finished ones get the plain play label.
     */
    fun playLabel(progress: ProgressEntity?, t: TextSource): String =
        if (progress != null && progress.positionMs > 0 && !progress.finished) {
            // Only a positive position on unfinished progress resumes. Position 0 or a finished
            // book falls through to the plain label.
            t.text("book_resume", formatTime(progress.positionMs))
        } else {
            t.text("book_play")
        }

    /** Convenience for callers holding raw position and chapter duration. */
    fun playLabel(positionMs: Long, durationMs: Long, t: TextSource): String =
        playLabel(
            ProgressEntity(
                "", positionMs, 0L,
                finished = PlayerController.isFinished(positionMs, durationMs),
            ),
            t,
        )

    /**
     * A stop's headline: tap position + chapter, short so it fits a row
     * ("3:40 · Chapter 4").
     */
    fun stopTitle(stop: StopEntity, chapterTitle: String?): String =
        formatTime(stop.positionMs) + (chapterTitle?.let { " · $it" } ?: "")

    /**
     * A stop's detail line: when it was saved, plus provisional-vs-settled and,
     * when [showDevice] is set, which device it came from. Device ids render
     * through [deviceNames]; absent names render as the raw id.
     */
    fun stopDetail(
        stop: StopEntity,
        at: String,
        deviceNames: Map<String, String>,
        t: TextSource,
        showDevice: Boolean = true,
    ): String {
        // This runs before the status and device parts, so stops from replaced books never show
        // settled, provisional or device text.
        if (stop.deviceId == "") {
            // A stop without a device id belongs to a replaced book.
            return at + " · " + t.text("book_stop_replaced")
        }
        // `settled` distinguishes a provisional stop from a confirmed one.
        val status = t.text(if (stop.settled) "book_stop_settled" else "book_stop_provisional")
        // An unknown device id falls back to the raw id, so the device part is never empty.
        val device =
            if (showDevice) " · " + t.text("book_stop_device", deviceNames[stop.deviceId] ?: stop.deviceId)
            else ""
        // The parts always come in this order: time, status, then device when shown.
        return "$at · $status$device"
    }
}
