package galvinix.app.ui.library

/**
 * The user's chosen layout for portrait mode.
 *
 * - [ROWS] → full-width list, one row per book.
 * - [CARDS] → multi-column card grid.
 * - [COVERS] → cover grid.
 *
 * Stored as the enum name. [parse] handles unknown values gracefully → falls back
 * to the default so old / corrupt prefs don't crash the screen.
 */
enum class PortraitLayout {
    /**
     * Entries are stored by name, so renaming one makes saved prefs fall back to DEFAULT.
     */
    ROWS, CARDS, COVERS;

    companion object {
        val DEFAULT = ROWS
        /**
         * Null, empty or unmatched names return DEFAULT; matching is case-sensitive.
         */
        fun parse(name: String?): PortraitLayout =
            PortraitLayout.entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
