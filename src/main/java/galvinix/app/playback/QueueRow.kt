package galvinix.app.playback

/**
 * durationSec is in seconds as a Double while leftMs is in milliseconds, so convert before
 * comparing them.
 */
data class QueueRow(
    val key: String,
    val title: String,
    val authors: String,
    val coverUri: String?,
    val durationSec: Double,
    val leftMs: Long?,
    // Series this row continues, or null
    val series: String?,
)
