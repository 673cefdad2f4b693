package galvinix.app.widget

import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId

/**
 * What the player state needs drawing as: the Book metadata, the position within it, the playback
 * speed and whether it is playing.
 */
data class WidgetBook(
    /** The Book behind the card. */
    val bookKey: String,
    val title: String,
    val author: String?,
    val coverUri: String?,
    val chapterNumber: Int,
    val chapterCount: Int,
    val chapterTitle: String,
    val speed: Float,
    val isPlaying: Boolean = false,
    val narrator: String? = null,
    val series: String? = null,
    val seriesNumber: String? = null,
    val library: LibraryId = LibraryId.LOCAL,
) {
    /** The Book the card plays, in the Library it came from. */
    val ref: BookRef get() = BookRef(library, bookKey)
}
