package galvinix.core.discover

import galvinix.core.discover.llm.DescriptionJudge

/**
 * Searches [sources] for descriptions of a book. Each source is asked once through [http] and its first
 * described hits are kept; when a [judge] is given, it drops the descriptions it says belong to another book (a judge that fails
 * drops nothing).
 */
class DescriptionFinder(
    private val http: Http,
    private val sources: List<BookSource>,
    private val judge: DescriptionJudge? = null,
) {

    /** The descriptions found and the number of source requests that got an ok answer. */
    data class Found(val hits: List<DescriptionHit>, val answered: Int)

    /** Searches every source for [query] ("title authors") in [language]'s terms under [policy]. */
    fun search(query: String, policy: SearchPolicy, language: String?): Found {
        var answered = 0
        val hits = mutableListOf<DescriptionHit>()
        for (source in sources) {
            val found = try {
                val response = http.get(source.searchUrl(query, language, policy), source.headers())
                if (!response.ok) continue
                answered++
                source.parse(response.body)
            } catch (e: RuntimeException) {
                continue
            }
            for (hit in found.filter { it.description != null }.take(MAX_HITS)) {
                val text = DescriptionText.clean(hit.description) ?: continue
                if (judge?.belongs(query, hit.title, hit.authors, text) == false) continue
                hits += DescriptionHit(
                    description = text,
                    title = hit.title,
                    authors = hit.authors,
                    source = hit.source,
                    language = hit.language,
                    pageUrl = hit.url,
                )
            }
        }
        return Found(hits, answered)
    }

    private companion object {
        /** The described hits taken from each source, best first; each may cost a judge's request. */
        const val MAX_HITS = 8
    }
}
