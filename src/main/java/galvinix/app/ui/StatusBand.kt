package galvinix.app.ui

import kotlinx.serialization.Serializable

/** A status message: its [title], the line beneath it ([sub]), and whether
 *  it reports a failure ([failed]). */
@Serializable
data class StatusBand(val title: String, val sub: String, val failed: Boolean)
