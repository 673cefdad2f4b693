package galvinix.app.covers

/** Fetches an image over the network for [CoverDownloads]; the program supplies the transport. */
fun interface CoverFetcher {

    /** The bytes at [url] and the type the server gave them; null when the fetch fails. */
    suspend fun fetch(url: String): Fetched?

    /** A fetched image. */
    class Fetched(val bytes: ByteArray, val contentType: String?)
}
