package galvinix.core.discover

/**
 * A blocking HTTP client. Every online request of a detection or search goes through one.
 * Any HTTP status is returned as a [HttpResponse]; a failed transport is thrown as a
 * [RuntimeException] (for instance an [java.io.UncheckedIOException]).
 */
interface Http {
    fun get(url: String, headers: Map<String, String>): HttpResponse
    fun post(url: String, headers: Map<String, String>, body: String): HttpResponse
}
