package galvinix.app.ui.player

import kotlin.math.min

/**
 * How far a bottom sheet must get dragged down before it counts as a dismissal — held under that and
 * it snaps back open rather than half-closing.
 */
object SheetDismiss {
    /** A fifth of the screen, and at most half the sheet: the lower of the two is the threshold. */
    fun threshold(screenPx: Float, sheetPx: Float): Float =
        min(screenPx / 5f, sheetPx / 2f)

    /** Whether a drag of [dragPx] down carries the sheet far enough to dismiss. */
    fun hideAfter(dragPx: Float, screenPx: Float, sheetPx: Float): Boolean =
        // Nothing measured yet: take the drag at its word rather than strand the sheet mid-gesture.
        screenPx <= 0f || sheetPx <= 0f || dragPx >= threshold(screenPx, sheetPx)
}
