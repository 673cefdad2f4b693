package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * One description row of a book as stored in a backup.
 *
 * [kind] is the description kind's name; [text] is the description text as stored;
 * [source], [language] and [pageUrl] are optional and may be null.
 */
@Serializable
data class BackupDescription(
    val bookKey: String,
    val kind: String,
    val text: String,
    val source: String?,
    val language: String?,
    val pageUrl: String?,
    val addedAt: Long,
)
