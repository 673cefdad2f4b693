package galvinix.app.share

import galvinix.app.cast.ServedFile
import kotlinx.coroutines.flow.StateFlow

/**
 * The shared library's view of what it serves.
 */
interface ShareSource {
    /**
     * A plain property, unlike [snapshot], which suspends and returns null when reading fails.
     */
    val info: ShareInfo

    /** Changes whenever the library's contents do. */
    val revision: StateFlow<Long>

    /** The whole library at this moment, or null if it could not be read. */
    suspend fun snapshot(): ShareSnapshot?

    /** The served cover for [key], or null if this book shares none. */
    fun cover(key: String): ServedFile?

    /** The served audio for ([key], [index]), or null if the file is gone. */
    fun audio(key: String, index: Int): ServedFile?
}
