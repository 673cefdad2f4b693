/*
 * Serializable record of a shared library at one revision, with its books.
 */
package galvinix.app.share

import kotlinx.serialization.Serializable

@Serializable
data class ShareSnapshot(
    val protocol: Int,
    val library: String,
    val name: String,
    val revision: Long,
    val books: List<ShareBook>,
)
