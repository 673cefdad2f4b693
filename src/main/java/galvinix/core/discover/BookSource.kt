package galvinix.core.discover

/** An online book catalogue: how to ask it (URL, headers) and how to read its answer. */
interface BookSource {
    /** The search URL for [query] ("title authors") in [language] (null = any) under [policy]. */
    fun searchUrl(query: String, language: String?, policy: SearchPolicy): String

    /** Headers sent with every search. */
    fun headers(): Map<String, String>

    /** The books in a search answer's [body]. */
    fun parse(body: String): List<Hit>
}
