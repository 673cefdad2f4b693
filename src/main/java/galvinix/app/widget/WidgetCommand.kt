package galvinix.app.widget

/** The control actions the widget exposes. */
enum class WidgetCommand {
    /**
     * The order of constants is also their ordinal order.
     */
    PLAY, PAUSE, SKIP_BACK, SKIP_FORWARD, PREVIOUS_CHAPTER, NEXT_CHAPTER
}
