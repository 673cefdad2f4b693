/*
 * Serializable display data for one bookmark row: its position in milliseconds, plus place and
 * note texts, each with a mark list defaulting to empty.
 */
package galvinix.app.ui.bookmarks

import kotlinx.serialization.Serializable

/** Display-ready bookmark row. */
@Serializable
data class BookmarkRowView(
    val id: Long,
    val bookKey: String,
    val positionMs: Long,
    val place: String,
    val placeMarks: List<Mark> = emptyList(),
    val note: String?,
    val noteMarks: List<Mark> = emptyList(),
    val detail: String,
    val bookTitle: String,
) {
    /**
     * The kotlinx.serialization plugin puts serializer() on this companion, which can also take
     * extension functions.
     */
    companion object
}
