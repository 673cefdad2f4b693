package galvinix.app.library

/**
 * Persists the last-used library id. [get] returns the stored id, or `null` if none was stored;
 * [set] records a new id.
 */
interface LastLibrary {
    /** The id of the last used library, or null when none has ever been set. */
    suspend fun get(): String?

    /** Record [id] as the last-used library. */
    suspend fun set(id: String)
}
