package galvinix.app.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The known `Library`s and which one is currently selected. There's only ever one active.
 *
 * There is exactly one [local] library, known and active from creation and never removable.
 *
 * [startIn] re-selects the last-used library on relaunch.
 *
 * [changing] serializes `switchTo`/`remove` so a half-finished switch can't be raced. The
 * [_active]/[_known] StateFlows are the source of truth for the UI and its checks.
 */
class Libraries(
    val local: Library
) {
    /**
     * Not reentrant: a leaving callback that calls switchTo or remove on this instance would
     * suspend forever.
     */
    private val changing = Mutex()

    private val _known = MutableStateFlow<List<Library>>(listOf(local))
    private val _active = MutableStateFlow(local)


    val active: StateFlow<Library> = _active.asStateFlow()
    val known: StateFlow<List<Library>> = _known.asStateFlow()

    fun byId(id: LibraryId) = _known.value.firstOrNull { it.id == id }


    fun add(library: Library) {
        if (library.id.isLocal) return   // LOCAL is registered at construction; no duplicate
        _known.update { libraries ->
            if (libraries.any { it.id == library.id }) {
                libraries.map { if (it.id == library.id) library else it }
            } else {
                libraries + library
            }
        }
        // Keeps the active instance identical to the one stored in known when an id is re-added.
        _active.update { if (it.id == library.id) library else it }
    }

    /** Switch to the library with [id], after [leaving] runs for the one leaving (not run when
     * re-selecting the current library or when no switch happens). Returns false for an unknown
     * id; the current library then remains unchanged.
     */
    suspend fun switchTo(id: LibraryId, leaving: suspend (Library) -> Unit = {}): Boolean = changing.withLock {
        // Unknown ids return before leaving runs, so callbacks only fire for real switches.
        if (byId(id) == null) return false
        val from = active.value
        if (from.id != id) {
            leaving(from)
            // Looked up again after leaving suspends, picking up any instance add replaced
            // meanwhile.
            _active.value = byId(id) ?: return false
        }
        return true
    }

    /** Re-select the persisted last-used library by its raw id. A null or empty id keeps the
     * current selection. Returns the id of the library that is active afterwards. */
    suspend fun startIn(last: String?): LibraryId {
        if (!last.isNullOrEmpty()) {
            // An unknown id is ignored; the returned id then reflects the unchanged selection.
            switchTo(LibraryId(last))
        }
        return active.value.id
    }
    /**
     * Forget the library [id]. If it is currently active, [leaving] runs first and the active
     * library jumps back to [local]. The local library and unknown ids are ignored.
     */
    suspend fun remove(id: LibraryId, leaving: suspend (Library) -> Unit = {}): Unit = changing.withLock {
        if (id.isLocal) return                     // the local library can never be removed
        if (byId(id) == null) return
        val current = active.value
        if (current.id == id) {
            leaving(current)
            // Active moves to local before known drops the entry, so active is never absent from
            // known.
            _active.value = local
        }
        _known.update { libraries -> libraries.filterNot { it.id == id } }
    }
}
