/*
 * Serializable backup record for one book: its key, title, authors and folder.
 */
package galvinix.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupBook(
    val bookKey: String,
    val title: String,
    val authors: List<String>,
    val folder: String
)
