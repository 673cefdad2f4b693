/*
 * A serializable value holding two ints, start and end.
 */
package galvinix.app.ui.bookmarks

import kotlinx.serialization.Serializable

@Serializable
data class Mark(val start: Int, val end: Int)
