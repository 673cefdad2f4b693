package galvinix.app.ui.library

/** Wo ein Notiz-Panel liegt. */
enum class NoteHost {
    /** Neben der Liste. */
    BESIDE_LIST,
    /** An der Buchseite. */
    BOOK_PAGE,
}
