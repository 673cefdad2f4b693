/*
 * Serves the player's store needs by passing book lookups to the reader, and progress reads and
 * saves to the marks.
 */
package galvinix.app.library

import galvinix.app.data.BookWithFiles
import galvinix.app.data.ProgressEntity
import galvinix.app.playback.PlayerStore

class LibraryPlayerStore(
    private val books: BookReader,
    private val marks: Marks,
) : PlayerStore {
    override suspend fun bookOnce(key: String): BookWithFiles? = books.bookOnce(key)

    override suspend fun progressOnce(key: String): ProgressEntity? = marks.progressOnce(key)

    /**
     * No state is held here, so each save goes straight to the marks.
     */
    override suspend fun saveProgress(p: ProgressEntity) = marks.saveProgress(p)
}
