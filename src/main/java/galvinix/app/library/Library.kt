package galvinix.app.library

import galvinix.app.data.LibraryRepository
import galvinix.app.playback.PlayerStore
import kotlinx.coroutines.flow.StateFlow

/**
 * One library, bundling everything the app needs for it together: its stable [id], its
 * [books], the progress [marks], and — only for writable libraries — the [editor] used to
 * add books. A library with no editor can be browsed/listened to but not edited.
 */
interface Library {
    /** Stable identity for this library across the active/known registries. */
    val id: LibraryId
    /** Reader for this library's books. */
    val books: BookReader
    /** Progress marks for this library. */
    val marks: Marks

    /** The display name of this library, else null. */
    val name: StateFlow<String>? get() = null

    /** Writable catalogue editor, or null when the library can't be edited. */
    val editor: LibraryRepository?
    /** True when this library's media can be cast. */
    val canCast: Boolean
    /** Builds this library's [PlayerStore]. */
    fun playerStore(): PlayerStore
}
