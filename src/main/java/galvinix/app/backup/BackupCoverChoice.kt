package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * The user's cover choice for a book as stored in a backup.
 */
@Serializable
data class BackupCoverChoice(
    val bookKey: String,
    val kind: String,
    val folderPath: String?,
    val image: String?,
    val embedded: Boolean = false,
)
