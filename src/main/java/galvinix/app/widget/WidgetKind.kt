package galvinix.app.widget

/** Die Gattungen der Widgets. */
enum class WidgetKind { COVER, STRIP, PLAYER, LARGE }
