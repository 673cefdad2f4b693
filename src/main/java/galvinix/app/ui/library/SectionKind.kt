package galvinix.app.ui.library

/** What a section groups by. */
enum class SectionKind { RECENT, ALL, AUTHOR, UNKNOWN_AUTHOR }
