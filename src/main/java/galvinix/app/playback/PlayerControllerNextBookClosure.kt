package galvinix.app.playback

import galvinix.app.data.BookEntity
import galvinix.app.library.LibraryId

/** Ignores the given id and book and always yields null. */
internal class PlayerControllerNextBookClosure : suspend (LibraryId, BookEntity) -> Nothing? {
    /**
     * The Nothing? return type allows only null, whatever the arguments.
     */
    override suspend fun invoke(id: LibraryId, book: BookEntity): Nothing? = null
}
