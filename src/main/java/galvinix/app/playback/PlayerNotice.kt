package galvinix.app.playback

/** Why [PlayerState.notice] is up. */
enum class PlayerNotice {
    /** The library that listed this book is not answering. */
    LIBRARY_UNREACHABLE,

    /** The library needs a code before it will serve the book. */
    LIBRARY_NEEDS_CODE,

    /** The library answers, and the book is no longer there. */
    BOOK_GONE,

    /** A remote request failed. */
    REMOTE_FAILED,
}
