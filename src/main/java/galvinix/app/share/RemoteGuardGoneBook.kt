package galvinix.app.share

import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerController
import kotlinx.coroutines.delay

/**
 * Decides, once a book has been seen missing from its library, whether to end the
 * listening session.
 */
internal class RemoteGuardGoneBook(
    private val controller: PlayerController,
) : suspend (Pair<BookRef, Boolean>) -> Unit {
    override suspend fun invoke(pair: Pair<BookRef, Boolean>) {
        val (ref, stillThere) = pair
        // The book is still there: nothing to do.
        if (stillThere) return
        // A local book's absence has to last across a pause before it counts.
        if (ref.library.isLocal) delay(RemoteGuard.GONE_SETTLE_MS)
        // The state is read after the delay, so a book switched during the pause is not acted on.
        val now = controller.state.value
        // Act only if the book observed missing is still the one loaded.
        if (now.bookKey == ref.key && now.library == ref.library) {
            // A local book is unloaded; a remote one is reported gone to the controller.
            if (ref.library.isLocal) controller.unload()
            else controller.bookGone()
        }
    }
}
