package galvinix.app.playback

/**
 * The player's keyboard vocabulary: a fixed table from key names to [Key]s, and one
 * function that acts on a key against a [PlayerController].
 */
object PlayerKeys {
    /** Seek step per LEFT/RIGHT press, in seconds. */
    const val SEEK_SEC: Int = 5

    /** Volume step per UP/DOWN press, in whole percent. */
    const val VOLUME_STEP_PERCENT: Int = 5

    enum class Key { LEFT, RIGHT, UP, DOWN, SPACE }

    /**
     * A linked map keeps insertion order, and NAMES relies on that order.
     */
    private val byName = linkedMapOf(
        "ArrowLeft" to Key.LEFT,
        "ArrowRight" to Key.RIGHT,
        "ArrowUp" to Key.UP,
        "ArrowDown" to Key.DOWN,
        " " to Key.SPACE,
    )

    /** The known key names, in the table's order. */
    val NAMES: List<String> = byName.keys.toList()

    /** Map a key name to the key it is, or null for a key the player ignores. */
    fun of(name: String): Key? = byName[name]

    /** Act on a key against [controller]. */
    fun press(controller: PlayerController, key: Key) {
        when (key) {
            // A negative count seeks back, here by five seconds.
            Key.LEFT -> controller.skip(-SEEK_SEC)
            Key.RIGHT -> controller.skip(SEEK_SEC)
            // Steps from the current state's percent, so 100 asks for 105; any bounding is up to
            // setVolumePercent.
            Key.UP -> controller.setVolumePercent(controller.state.value.volumePercent + VOLUME_STEP_PERCENT)
            Key.DOWN -> controller.setVolumePercent(controller.state.value.volumePercent - VOLUME_STEP_PERCENT)
            Key.SPACE -> controller.playPause()
        }
    }
}
