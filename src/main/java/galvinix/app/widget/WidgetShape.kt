package galvinix.app.widget

/** Darstellungsform einer Widget-Instanz; welche gilt, entscheidet ihre gemessene Geometrie
 *  (siehe [WidgetShapes.of]). */
enum class WidgetShape { PHONE, WIDE, TALL }
