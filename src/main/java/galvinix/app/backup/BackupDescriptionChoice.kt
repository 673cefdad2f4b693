package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * One description choice of a book as stored in a backup.
 * [textKey] and [itemKind] may be null.
 */
@Serializable
data class BackupDescriptionChoice(
    val bookKey: String,
    val kind: String,
    val textKey: String?,
    val itemKind: String?,
)
