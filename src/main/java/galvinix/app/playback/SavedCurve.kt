package galvinix.app.playback

import kotlinx.serialization.Serializable

/**
 * Serializable lets kotlinx.serialization store it, so renaming fields changes the stored keys.
 */
@Serializable
data class SavedCurve(val name: String, val gains: List<Int>)
