/*
 * Serializable per-kind item counts for a backup; every count except notes must be present to
 * decode.
 */
package galvinix.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupCounts(
    val covers: Int,
    val descriptions: Int,
    val picks: Int,
    val stars: Int,
    val books: Int,
    /** Optional; defaults to 0 when absent. */
    val notes: Int = 0
)
