package galvinix.app.ui.library

/** What the status line needs to show the scan in detail. */
data class ScanStatus(val running: Boolean, val done: Int, val total: Int, val detecting: Boolean, val online: Boolean = false)
