package galvinix.app.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of the *followed* library entity — for each emitted library list, the first [Library]
 * whose id matches [FollowedLibrary]'s id.
 *
 * Emits `null` when the followed id does not resolve to any library in the list.
 */
class FollowedLibraryFlow(
    private val source: Flow<List<Library>>,
    private val followed: FollowedLibrary,
) : Flow<Library?> {
    override suspend fun collect(collector: FlowCollector<Library?>) {
        // followed.id is read anew for each list; with duplicate ids the first match wins, and an
        // empty list gives null.
        source.collect { libs ->
            collector.emit(libs.firstOrNull { it.id == followed.id })
        }
    }
}
