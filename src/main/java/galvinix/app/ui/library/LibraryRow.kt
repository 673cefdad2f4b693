package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity

/** One library row: the book plus its progress and the per-user states read alongside it. */
data class LibraryRow(
    val book: BookEntity,
    val progress: ProgressEntity?,
    /** Whether the user marked the book as read. */
    val read: Boolean = false,
    /** The book's rating, if any. */
    val rating: RatingEntity? = null,
    /** The user's own stars, if any. */
    val ownStars: Int? = null,
    val hasNotes: Boolean = false,
    /** One pre-rendered notes line, or null when there is none to show. */
    val noteLine: String? = null,
) {
    /** Played fraction for a library progress bar — 0 when there is no progress or no duration. */
    val fraction: Float
        get() = progress?.let {
            // Position in seconds over the duration. For example, 90 000 ms against 360 s gives
            // 0.25. The guard avoids dividing by zero, and the clamp caps a position past the end
            // at 1.
            if (book.durationSec > 0) (it.positionMs / 1000.0 / book.durationSec).toFloat().coerceIn(0f, 1f)
            else 0f
        } ?: 0f
}
