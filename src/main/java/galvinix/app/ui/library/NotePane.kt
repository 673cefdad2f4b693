package galvinix.app.ui.library

/**
 * Wo das Notiz-Panel physisch liegt — oder ob es ein eigener Screen ist.
 */
object NotePane {

    /** Ab dieser Breite den Buchtitel in der Leiste zeigen. */
    const val TITLE_IN_BAR_FROM = 400

    /**
     * A beside-list note overlays the list only while a book is in the pane. A book-page note gets
     * the right column only in the two-column layout. Otherwise each becomes its own screen.
     */
    fun place(layout: LibraryLayout, host: NoteHost): NotePlace = when (host) {
        NoteHost.BESIDE_LIST ->
            if (layout.pane == Pane.BOOK) NotePlace.OVER_LIST else NotePlace.OWN_SCREEN
        NoteHost.BOOK_PAGE ->
            if (layout.twoColumnBook) NotePlace.RIGHT_COLUMN else NotePlace.OWN_SCREEN
    }
}
