package galvinix.app.widget

/** Ist-Form einer Widget-Instanz (Breite und Höhe in dp) → Darstellungsform.
 *  Jede Gattung hat eigene Schwellwerte; erreicht die Größe keine davon, bleibt es bei PHONE. */
object WidgetShapes {
    fun of(kind: WidgetKind, widthDp: Float, heightDp: Float): WidgetShape {
        val w = widthDp
        val h = heightDp
        return when (kind) {
            WidgetKind.COVER -> when {
                // A square size never reaches the 1.5 ratio, so 200×200 stays PHONE.
                w >= 150f && w >= 1.5f * h -> WidgetShape.WIDE
                h >= 150f && h >= 1.5f * w -> WidgetShape.TALL
                else -> WidgetShape.PHONE
            }
            WidgetKind.STRIP -> when {
                // TALL is tested before WIDE, so 700×200 becomes TALL.
                w >= 300f && h >= 150f -> WidgetShape.TALL
                w >= 600f -> WidgetShape.WIDE
                else -> WidgetShape.PHONE
            }
            WidgetKind.PLAYER -> when {
                // 600×300 misses the 2.5 ratio and falls through to TALL.
                w >= 600f && w >= 2.5f * h -> WidgetShape.WIDE
                w >= 300f && h >= 300f -> WidgetShape.TALL
                else -> WidgetShape.PHONE
            }
            WidgetKind.LARGE -> when {
                w >= 600f && h >= 200f && w >= 1.8f * h -> WidgetShape.WIDE
                w >= 400f && h >= 450f -> WidgetShape.TALL
                else -> WidgetShape.PHONE
            }
        }
    }
}
