package galvinix.app.cast

/** What the cast button draws. */
data class CastState(
    /** Remote devices exist — the button is drawn at all. */
    val available: Boolean = false,
    /** Name of the live session's receiver, or null when local. */
    val deviceName: String? = null,
)
