/*
 * One serializable bar: label, millisecond value, display text and three flags, with future and
 * met defaulting to false.
 */
package galvinix.app.stats

import kotlinx.serialization.Serializable

@Serializable
data class StatsBar(
    val label: String,
    val ms: Long,
    val text: String,
    val current: Boolean,
    val future: Boolean = false,
    val met: Boolean = false,
)
