/*
 * Pairs an image's relative path with its URI as a serializable value.
 */
package galvinix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FolderImage(val relPath: String, val uri: String)
