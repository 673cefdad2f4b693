package galvinix.core.discover

import java.text.Normalizer
import java.util.Locale

/** Whether a found book is the book in hand: title and authors agree after folding. */
object DescriptionMatch {

    /** Folded titles that name no book. */
    private val GENERIC_TITLES = setOf(
        "unknown", "unknown title", "untitled", "no title", "title", "audiobook", "audio book",
        "book", "track", "chapter", "part", "disc", "cd",
    )

    /** Folded author names that name nobody. */
    private val GENERIC_AUTHORS = setOf(
        "unknown", "unknown author", "unknown artist", "various", "various artists", "various authors", "n a",
    )

    /**
     * The first hit that is the same book as [title] by [authors], preferring one whose
     * whole title agrees over one that agrees only without a subtitle; null when none is.
     */
    fun pick(hits: List<DescriptionHit>, title: String, authors: List<String>): DescriptionHit? {
        val same = hits.filter { sameBook(title, authors, it.title, it.authors) }
        return same.firstOrNull { fold(it.title) == fold(title) } ?: same.firstOrNull()
    }

    /**
     * True when both books name a real title and author, the titles agree after folding
     * (whole, or one of them without its ": subtitle") and at least one author is on both
     * (names compared as folded word sets, so "Herbert, Frank" is "Frank Herbert").
     */
    fun sameBook(title: String, authors: List<String>, otherTitle: String, otherAuthors: List<String>): Boolean {
        if (!named(title) || !named(otherTitle)) return false
        val mine = people(authors)
        val theirs = people(otherAuthors)
        if (mine.isEmpty() || theirs.isEmpty() || mine.none { it in theirs }) return false
        val a = fold(title)
        val b = fold(otherTitle)
        return a == b || fold(main(title)) == b || a == fold(main(otherTitle))
    }

    /**
     * Matching form for titles and names: diacritics stripped (NFD), Ł folded by hand,
     * lower-cased, runs of non-alphanumeric characters folded to single spaces, trimmed.
     */
    internal fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("""\p{M}+"""), "")
            .replace('Ł', 'L').replace('ł', 'l')
            .lowercase(Locale.ROOT).replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

    /** A title that names a book: something is left beside numbers and [GENERIC_TITLES] ("Track 01" is not one). */
    private fun named(title: String): Boolean {
        val words = fold(title).split(' ').filter { w -> w.isNotEmpty() && !w.all { it.isDigit() } }
        return words.isNotEmpty() && words.joinToString(" ") !in GENERIC_TITLES
    }

    /** The real author names as sets of folded words. */
    private fun people(names: List<String>): List<Set<String>> =
        names.map(::fold).filter { it.isNotEmpty() && it !in GENERIC_AUTHORS }.map { it.split(' ').toSet() }

    /** The title without a subtitle after the first colon. */
    private fun main(title: String): String = title.substringBefore(':')
}
