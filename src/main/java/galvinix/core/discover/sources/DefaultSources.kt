package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.SearchPolicy

/** The catalogues searched for a search policy. */
object DefaultSources {

    /** The sources for [policy]'s region: Audible's store for that region. */
    fun forPolicy(policy: SearchPolicy): List<BookSource> = listOf(Audible(policy))
}
