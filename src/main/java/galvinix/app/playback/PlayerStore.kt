package galvinix.app.playback

import galvinix.app.data.BookWithFiles
import galvinix.app.data.ProgressEntity

/** The storage the engine reads books and progress from, and saves progress to. */

interface PlayerStore {
    /**
     * Null when no book is stored under key.
     */
    suspend fun bookOnce(key: String): BookWithFiles?
    suspend fun progressOnce(key: String): ProgressEntity?
    suspend fun saveProgress(p: ProgressEntity)
}
