package galvinix.app.share

import kotlinx.coroutines.flow.Flow

/**
 * Sharing settings; [setEnabled], [setSearching] and [setName] pair with the flows of those names.
 */
interface ShareStore {
    val enabled: Flow<Boolean>

    suspend fun setEnabled(v: Boolean)

    /** Whether the receiver side listens for libraries to save. */
    val searching: Flow<Boolean>

    suspend fun setSearching(v: Boolean)

    /** The name this library announces on the local network. */
    val name: Flow<String>

    suspend fun setName(v: String)

    val code: Flow<String>

    suspend fun libraryId(): String?

    /** This phone's own library id. */
    val ownLibraryId: Flow<String>

    suspend fun identity(): ShareIdentity?

    suspend fun access(): ShareAccessState?

    suspend fun saveAccess(state: ShareAccessState)

    companion object {
        /** The longest announced name, in characters. */
        const val MAX_NAME = 60

        /** The alias the saved certificate is generated for. */
        const val CERTIFICATE_NAME = "galvinix"

        /** What we announce: trimmed and cut to [MAX_NAME] characters. */
        fun cleanName(v: String): String {
            // Trims before cutting, so outer spaces never count toward the limit: 70 letters keep
            // the first 60.
            return v.trim().take(MAX_NAME)
        }
    }
}
