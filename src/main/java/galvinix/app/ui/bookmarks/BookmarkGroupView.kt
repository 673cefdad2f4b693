/*
 * Holds one book's bookmark group, keyed by book, with title, subtitle and rows.
 */
package galvinix.app.ui.bookmarks

import kotlinx.serialization.Serializable

/**
 * Serializing this class also requires BookmarkRowView to be serializable.
 */
@Serializable
data class BookmarkGroupView(
    val bookKey: String,
    val title: String,
    val subtitle: String,
    val rows: List<BookmarkRowView>,
)
