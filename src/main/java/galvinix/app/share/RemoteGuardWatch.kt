/*
 * Runs as a suspending task inside a caller's scope: invoke launches RemoteGuardAwayHold as its
 * own job, then maps the controller's state to book references, skips repeats, and passes each
 * through BookRefFlatMap to RemoteGuardGoneBook, where a newer reference cancels work still
 * running for the older one. libraryFlow follows one id through the known libraries and emits only
 * on change.
 */
package galvinix.app.share

import galvinix.app.library.Libraries
import galvinix.app.library.Library
import galvinix.app.library.LibraryId
import galvinix.app.playback.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

internal class RemoteGuardWatch(
    private val controller: PlayerController,
    private val libraries: Libraries,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch(block = RemoteGuardAwayHold(controller, libraries))
        // This collection keeps invoke suspended; the launched job is tied to the scope, not to
        // it.
        PlayerStateBookRefFlow(controller.state)
            .distinctUntilChanged()
            .transformLatest(BookRefFlatMap(libraries))
            .collectLatest(RemoteGuardGoneBook(controller))
    }

    companion object {
        /** The library registered under [id], or null while there is none. */
        fun library(libraries: Libraries, id: LibraryId): Flow<Library?> = libraries.libraryFlow(id)
    }
}

/** Follows the library with this id through changes to the known ones. */
internal fun Libraries.libraryFlow(id: LibraryId): Flow<Library?> {
    val upstream = known
    return object : Flow<Library?> {
        override suspend fun collect(collector: FlowCollector<Library?>) {
            upstream.collect(KnownLibraryCollector(collector, id))
        }
    }.distinctUntilChanged()
}
