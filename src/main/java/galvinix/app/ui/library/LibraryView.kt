package galvinix.app.ui.library

/** Die Darstellungsform der Bibliothek — sagt, ob und wo Abschnitte entstehen. */
enum class LibraryView {
    TITLE,
    AUTHOR,
    ADDED,
    ;

    companion object {
        /**
         * A null or unknown name falls back to TITLE.
         */
        fun parse(name: String?): LibraryView = when (name) {
            "AUTHOR_GROUPS" -> AUTHOR // migraciona mapiranje
            else -> entries.firstOrNull { it.name == name } ?: TITLE
        }
    }
}
