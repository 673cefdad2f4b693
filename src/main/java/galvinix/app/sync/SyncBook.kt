package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * Wire-format snapshot of one book for sync, identified by `bookKey`.
 * Only title and authors are carried along; both default to empty.
 */
@Serializable
data class SyncBook(
    val bookKey: String,
    val title: String = "",
    val authors: String = "",
)
