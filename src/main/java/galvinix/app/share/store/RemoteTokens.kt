package galvinix.app.share.store

/** The access tokens for shared libraries, keyed by library. */
interface RemoteTokens {
    /**
     * Returns a non-null String for any library asked for.
     */
    fun token(library: String): String
    fun put(library: String, token: String)
    fun remove(library: String)
}
