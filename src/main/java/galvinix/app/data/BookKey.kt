package galvinix.app.data

import galvinix.core.model.FileEntry
import java.security.MessageDigest
import kotlin.math.roundToLong

/**
 * The cross-device identity of an audiobook: a SHA-1 over its source files,
 * normalised for ordering and serialised into one string.
 */
object BookKey {

    /** The key for [files]: size-only when every size is known, otherwise [legacyOf]. */
    fun of(files: List<FileEntry>): String {
        // Fall back to the size-and-duration key when any size is missing (0 or less).
        return if (files.all { it.size > 0 }) {
            // Keys are stored and compared across devices, so the separator, sort and hex form
            // must stay fixed or existing keys stop matching.
            ofSizes(files.map { it.size })
        } else {
            // Durations are rounded: 12.4 s and 11.6 s both give 12.
            legacyOf(files.map { it.size to it.audio?.durationSec })
        }
    }

    /**
     * Size-only key from raw file sizes. Order-independent (the list is sorted), so the
     * same files imported from different folders share a key.
     */
    fun ofSizes(sizes: List<Long>): String {
        // Numeric sort, so [300, 120] serialises as "120\n300".
        return sha1(sizes.sorted().joinToString("\n"))
    }

    /** The fallback key: a hash of each file's `"size,durationSec"`, with the duration
     *  rounded and a missing duration counted as 0. */
    fun legacyOf(files: List<Pair<Long, Double?>>): String = sha1(
        files.map { (size, durationSec) -> size to (durationSec?.roundToLong() ?: 0L) }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("\n") { "${it.first},${it.second}" },
    )

    /**
     * Two lowercase hex digits per byte, so every key is 40 characters.
     */
    private fun sha1(keyed: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest(keyed.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
