/*
 * Serializable per-kind sync flags; every kind defaults to enabled except settings, which defaults
 * to off.
 */
package galvinix.app.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncKinds(
    val progress: Boolean = true,
    val bookmarks: Boolean = true,
    val statistics: Boolean = true,
    val settings: Boolean = false,
    val notes: Boolean = true,
)
