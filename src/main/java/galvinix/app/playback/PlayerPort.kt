package galvinix.app.playback

/** What the playback engine offers to its controllers. */

interface PlayerPort {
    /** Replace the whole presentation: the items, the one to start on, and where in it. */
    fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long)
    fun play()
    fun pause()
    /**
     * The index counts into the list last passed to setItems, as startIndex does.
     */
    fun seekTo(index: Int, ms: Long)

    /** Rename the item at [index] in place. Default no-op. */
    fun retitle(index: Int, title: String) {}

    var speed: Float
    var skipSilence: Boolean
    var boostDb: Int
    var volume: Float

    var equalizer: List<Int>

    var balance: Int

    /**
     * Read-only here; position moves through seekTo.
     */
    val positionMs: Long
    val currentItemIndex: Int
    val isPlaying: Boolean
}
