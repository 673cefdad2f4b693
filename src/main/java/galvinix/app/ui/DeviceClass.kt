package galvinix.app.ui

import galvinix.app.ui.library.LibraryLayout

/** The Android device class, for the settings that force a layout per class. */
object DeviceClass {
    /** Override of the real class; `null` uses the real reading. See [isTablet]. */
    @Volatile
    var forceTablet: Boolean? = null

    /**
     * Whether the device counts as a tablet by its smallest width, as [LibraryLayout] decides it.
     *
     * [forceTablet], when set, pre-empts the real reading.
     */
    fun isTablet(smallestWidthDp: Int): Boolean = forceTablet ?: LibraryLayout.isTablet(smallestWidthDp)
}
