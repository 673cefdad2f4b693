package galvinix.app.ui.library

/**
 * The four icon buttons along the top row. [label] is the string key of each one's
 * content description.
 */
enum class TopRowIcon(val label: String) {
    /**
     * Each label is a string key and must match an existing text entry.
     */
    BOOKMARKS("bookmarks_title"),
    NOTES("my_notes_all"),
    STATISTICS("stats_title"),
    CAST("display_cast");
}
