package galvinix.app.ui.player

/**
 * How far the seek controls sit in from the screen edge, in dp.
 *
 * The arithmetic lives out here so it can be tested without a display.
 */
object SeekInset {
    /** Where the content the seeks ride on ends: the screen edge minus its own 16dp padding. */
    const val SCREEN_PADDING_DP = 16f

    /**
     * A physical centimetre's worth of dp. Uses [xdpi] when it lies in a plausible range, and
     * otherwise falls back to the dpi implied by [density].
     */
    fun centimetreDp(xdpi: Float, density: Float): Float {
        val dpi = if (xdpi in 100f..1000f) xdpi else density * 160f
        // 2.54 cm to the inch, then px to dp. E.g. xdpi 420, density 2.625: 420 / 2.54 / 2.625 ≈
        // 63dp; out-of-range xdpi at density 2 gives 320 / 2.54 / 2 ≈ 63dp.
        return dpi / 2.54f / density
    }

    /** A centimetre minus what the screen already pads, never negative. */
    fun paddingDp(xdpi: Float, density: Float): Float =
        (centimetreDp(xdpi, density) - SCREEN_PADDING_DP).coerceAtLeast(0f)
}
