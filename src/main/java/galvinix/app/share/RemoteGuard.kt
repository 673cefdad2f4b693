package galvinix.app.share

import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PlayerNotice
import kotlinx.coroutines.coroutineScope

/**
 * Holds playback with a notice while the library of the loaded book is away, instead of
 * letting its books be treated as gone.
 *
 * Whether a library is away comes from [LibraryReach.away].
 */
object RemoteGuard {
    /** The notice shown to the player for the given reason a library is away. */
    fun notice(away: Away): PlayerNotice = when (away) {
        // The when has no else branch, so a new Away reason will not compile until it is given a
        // notice here.
        Away.UNREACHABLE -> PlayerNotice.LIBRARY_UNREACHABLE
        Away.NEEDS_CODE -> PlayerNotice.LIBRARY_NEEDS_CODE
    }

    /**
     * A check naming the notice for a library while it is away, or null when
     * [LibraryReach.away] reports nothing for it.
     */
    fun held(libraries: Libraries): (LibraryId) -> PlayerNotice? = { id ->
        LibraryReach.away(libraries.byId(id)?.reachNow())?.let(::notice)
    }

    /** Watches the player and the reach of the loaded book's library until cancelled. */
    suspend fun watch(controller: PlayerController, libraries: Libraries) {
        // coroutineScope returns only after every child launched by the watch ends, so cancelling
        // watch also cancels those children.
        coroutineScope(RemoteGuardWatch(controller, libraries))
    }

    /** How long a local book's absence has to last before it ends playback. */
    const val GONE_SETTLE_MS = 1_000L
}
