package galvinix.app.ui.library

/** Physischer Platz eines Notiz-Panels. */
enum class NotePlace {
    /** Eigener Screen. */
    OWN_SCREEN,
    /** Liegt über der Liste. */
    OVER_LIST,
    /** Die rechte Spalte des Zwei-Spalten-Buches. */
    RIGHT_COLUMN,
}
