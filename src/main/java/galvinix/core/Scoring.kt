package galvinix.core

import galvinix.core.discover.DescriptionMatch
import galvinix.core.discover.Hit
import galvinix.core.parse.Fields

/**
 * How well a catalogue hit fits what a book's files say: the title words (shared words over all
 * words, against the hit's title with and without its subtitle), the authors (by surname), the
 * runtime against the files' duration, and the narrators.
 */
internal object Scoring {

    /** A candidate at or above this score may be picked… */
    const val PICK = 0.8

    /** …when the next one that is another work scores at least this much lower. */
    const val MARGIN = 0.1

    /** Candidates below this score are dropped. */
    const val KEEP = 0.35

    /** The score of [hit] for a book whose files say [local] and last [durationSec] (0: unknown). */
    fun score(local: Fields, durationSec: Double, hit: Hit): Double {
        val title = local.title?.let(::words) ?: return 0.0
        val t = maxOf(
            dice(title, words(hit.title)),
            dice(title, words(listOfNotNull(hit.title, hit.subtitle).joinToString(" "))),
        )
        var score = if (local.authors.isEmpty()) 0.7 * t else 0.6 * t + 0.4 * authors(local.authors, hit.authors)
        val runtime = hit.runtimeSec
        if (durationSec > 0 && runtime != null && runtime > 0) {
            val ratio = minOf(durationSec, runtime) / maxOf(durationSec, runtime)
            if (ratio >= 0.9) score += 0.1 else if (ratio < 0.5) score -= 0.2
        }
        if (local.narrators.isNotEmpty() && authors(local.narrators, hit.narrators) > 0) score += 0.05
        return score.coerceIn(0.0, 1.0)
    }

    /** The share of [mine] whose surname (last word) is among the words of one of [theirs]. */
    private fun authors(mine: List<String>, theirs: List<String>): Double {
        if (mine.isEmpty()) return 0.0
        val other = theirs.map(::words)
        val found = mine.count { name ->
            val surname = words(name).lastOrNull() ?: return@count false
            other.any { surname in it }
        }
        return found.toDouble() / mine.size
    }

    private fun dice(a: List<String>, b: List<String>): Double {
        val x = a.toSet()
        val y = b.toSet()
        if (x.isEmpty() || y.isEmpty()) return 0.0
        return 2.0 * x.intersect(y).size / (x.size + y.size)
    }

    private fun words(s: String): List<String> = DescriptionMatch.fold(s).split(' ').filter(String::isNotEmpty)
}
