package galvinix.app.ui.library

/**
 * Builds the Library screen this device wants out of the user's layout choices.
 *
 * Phones are pinned to [PHONE] unless the phone layout asks for covers.
 */
data class LibraryLayout(
    val style: ItemStyle,
    val columns: Int = 1,
    /** Only ever [Pane.BOOK] on a landscape tablet; everywhere else there is no side pane. */
    val pane: Pane = Pane.NONE,
    /** Share of the width the list takes beside the book pane; 1.0 where there is no pane. */
    val listFraction: Float = 1f,
    /** Set only for the landscape card grid. */
    val twoColumnBook: Boolean = false,
) {
    companion object {
        /** Phones draw the compact list, full width. */
        val PHONE = LibraryLayout(style = ItemStyle.COMPACT)

        /** The allowed range for the card column setting. */
        val CARD_COLUMNS = 3..6
        const val TABLET_CARD_COLUMNS = 3
        const val WINDOW_CARD_COLUMNS = 4

        /** Keeps a column count within [CARD_COLUMNS]. */
        fun clampCardColumns(n: Int): Int = n.coerceIn(CARD_COLUMNS)

        /**
         * Smallest width is the shorter screen side, so a device gets the same answer in both
         * orientations.
         */
        fun isTablet(smallestWidthDp: Int): Boolean = smallestWidthDp >= 600

        /**
         * Phones are decided first, so the portrait and landscape choices never apply to them;
         * cardColumns only reaches the landscape card grid.
         */
        fun resolve(
            tablet: Boolean,
            landscape: Boolean,
            portrait: PortraitLayout,
            landscapeChoice: LandscapeLayout,
            phone: PhoneLayout = PhoneLayout.DEFAULT,
            cardColumns: Int = TABLET_CARD_COLUMNS,
        ): LibraryLayout = when {
            !tablet -> if (phone == PhoneLayout.COVERS) // Covers: two across, four in landscape.
                LibraryLayout(ItemStyle.COVERS, columns = if (landscape) 4 else 2)
            else PHONE
            landscape -> when (landscapeChoice) {
                // The list takes about a third of the width: on 1280dp, 0.32 leaves roughly 410dp
                // for it.
                LandscapeLayout.BOOK ->
                    LibraryLayout(ItemStyle.COMPACT, pane = Pane.BOOK, listFraction = 0.32f)
                LandscapeLayout.BOOK_WIDE ->
                    LibraryLayout(ItemStyle.RICH, pane = Pane.BOOK, listFraction = 0.45f)
                // Out-of-range settings are pulled in: 8 columns becomes 6, 1 becomes 3.
                LandscapeLayout.CARDS ->
                    // The card grid uses the user's column setting, clamped to the allowed range.
                    LibraryLayout(ItemStyle.CARDS, columns = clampCardColumns(cardColumns), twoColumnBook = true)
            }
            else -> when (portrait) {
                PortraitLayout.ROWS -> LibraryLayout(ItemStyle.ROWS)
                PortraitLayout.CARDS -> LibraryLayout(ItemStyle.CARDS, columns = 2)
                PortraitLayout.COVERS -> LibraryLayout(ItemStyle.COVERS, columns = 4)
            }
        }
    }
}
