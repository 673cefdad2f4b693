/*
 * Serializable record of one shared file: its index, name, times in seconds, chapter JSON,
 * optional title and size.
 */
package galvinix.app.share

import kotlinx.serialization.Serializable

@Serializable
data class ShareFile(
    val index: Int,
    val name: String,
    val durationSec: Double,
    val startOffsetSec: Double,
    val chaptersJson: String,
    val title: String?,
    val size: Long,
)
