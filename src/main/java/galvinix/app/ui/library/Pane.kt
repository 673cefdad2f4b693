package galvinix.app.ui.library

/**
 * Je li knjiga prikazana u desnom panelu.
 */
enum class Pane {
    /**
     * NotePane overlays the list only when the pane is BOOK.
     */
    NONE, BOOK,
}
