package galvinix.app.playback

/**
 * thenSeries is kept out of rows, so rows holds only the regular queue.
 */
data class QueueView(
    val rows: List<QueueRow>,
    // The next series book, listed after the regular rows; null when there is none
    val thenSeries: QueueRow?,
    val seriesOn: Boolean,
)
