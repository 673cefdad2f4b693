package galvinix.app.share

/** What the sharing service reports to the UI. */
data class ShareState(
    val running: Boolean = false,
    val host: String = "",
    val port: Int = 0,
    /** Connected clients right now. */
    val listeners: Int = 0,
)
