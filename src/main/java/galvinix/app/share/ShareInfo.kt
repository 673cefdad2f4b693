/*
 * Serializable record carrying a share's protocol number, library and name.
 */
package galvinix.app.share

import kotlinx.serialization.Serializable

@Serializable
data class ShareInfo(val protocol: Int, val library: String, val name: String)
