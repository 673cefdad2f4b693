package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * A book's cover image as stored in a backup.
 */
@Serializable
data class BackupCover(
    val bookKey: String,
    val kind: String,
    val image: String,
    val source: String?,
    val imageUrl: String?,
    val addedAt: Long,
)
