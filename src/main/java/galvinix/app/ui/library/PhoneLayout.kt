package galvinix.app.ui.library

/**
 * Izgled Bibliothek-a NA TELEFONU: klasicna lista ili tabla naslovnica. Ovdje samo tip.
 */
enum class PhoneLayout {
    LIST, COVERS;

    companion object {
        val DEFAULT = LIST
        /**
         * A null or unknown stored name falls back to LIST.
         */
        fun parse(name: String?): PhoneLayout = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
