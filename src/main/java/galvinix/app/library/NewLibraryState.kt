package galvinix.app.library

/** Where the “new library” conversation stands. Stored as its plain name. */
enum class NewLibraryState {
    /** Nothing asked — or nothing pending right now. */
    NONE,

    /** Waiting for the scan that brings the books. */
    WAITING,

    /** The questions are on screen. */
    ASKING,
}
