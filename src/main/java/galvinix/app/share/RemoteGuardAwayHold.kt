/*
 * Follows the player's state to the library of the loaded book and, for a remote library, to that
 * library's reach, holding the player with the matching notice whenever the reach counts as away.
 */
package galvinix.app.share

import galvinix.app.library.Libraries
import galvinix.app.playback.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/** Holds the player with a notice whenever the remote library of the loaded book is away. */
internal class RemoteGuardAwayHold(
    private val controller: PlayerController,
    private val libraries: Libraries,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A state with no book maps to null, and distinctUntilChanged keeps updates that leave the
        // library unchanged from restarting its reach watch.
        controller.state
            .map { if (it.bookKey == null) null else it.library }
            .distinctUntilChanged()
            .flatMapLatest { id ->
                // Local libraries are never held.
                if (id != null && !id.isLocal) {
                    // Switching to the latest library object drops the previous reach flow, and a
                    // null library gives no reach.
                    RemoteGuardWatch.library(libraries, id)
                        .flatMapLatest { library -> library?.reach() ?: emptyFlow() }
                } else {
                    // With no book, or a local library, nothing is collected, so no hold is made.
                    emptyFlow()
                }
            }
            .collect { reach ->
                val away = LibraryReach.away(reach) ?: return@collect
                // Reaches that are not away return early, so only away reaches call hold.
                controller.hold(RemoteGuard.notice(away))
            }
    }
}
