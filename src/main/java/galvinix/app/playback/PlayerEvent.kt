/*
 * Closed set of playback events, so a `when` over it without `else` must handle all six
 * subclasses.
 */
package galvinix.app.playback

sealed class PlayerEvent {
    data class Played(val positionMs: Long) : PlayerEvent()
    data class Paused(val positionMs: Long) : PlayerEvent()
    /**
     * Keeps both ends of a jump, in milliseconds.
     */
    data class Seeked(val fromMs: Long, val toMs: Long) : PlayerEvent()
    data class Loaded(val bookKey: String, val positionMs: Long) : PlayerEvent()
    data class Error(val message: String) : PlayerEvent()
    data class Held(val notice: PlayerNotice) : PlayerEvent()
}
