/*
 * Serializable record that pairs an old string value with a new one.
 */
package galvinix.app.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncKey(val old: String, val new: String)
