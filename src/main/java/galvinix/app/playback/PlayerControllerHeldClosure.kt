package galvinix.app.playback

import galvinix.app.library.LibraryId

/** Ignores the given library id and always yields null. */
internal object PlayerControllerHeldClosure : (LibraryId) -> Nothing? {
    /**
     * Every id, local or remote, gives null; the return type allows nothing else.
     */
    override fun invoke(id: LibraryId): Nothing? = null
}
