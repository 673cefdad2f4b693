package galvinix.core.discover

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/** Which catalogue hit, if any, is confidently the book a rating is looked up for. */
object RatingMatch {

    /**
     * The book asked about: its [title], authors ([author]), language and runtime when
     * known, and the page URL of the hit the user confirmed ([prefer]).
     */
    data class Book(
        val title: String,
        val author: List<String>,
        val language: String?,
        val runtimeSec: Double?,
        val prefer: String?,
    )

    /** Runtimes closer than this share of the longer one agree (other narrations, editions). */
    private const val RUNTIME_SHARE = 0.1

    /** ...or closer than this many seconds, for short books. */
    private const val RUNTIME_SLACK_SEC = 600.0

    /**
     * The hit that is the same work as [book], or null. Title and authors must agree
     * ([DescriptionMatch.sameBook]) and runtime be close when both sides know it. Among
     * those, the hit at [Book.prefer] wins, else the first in the book's language (or of
     * an unknown one), else the first: an edition in another language still carries the
     * work's rating.
     */
    fun pick(hits: List<Hit>, book: Book): Hit? {
        val same = hits.filter {
            DescriptionMatch.sameBook(book.title, book.author, it.title, it.authors) &&
                closeRuntime(book.runtimeSec, it.runtimeSec)
        }
        return same.firstOrNull { book.prefer != null && it.url == book.prefer }
            ?: same.firstOrNull { sameLanguage(book.language, it.language) } ?: same.firstOrNull()
    }

    private fun sameLanguage(a: String?, b: String?): Boolean {
        val x = language(a) ?: return true
        val y = language(b) ?: return true
        return x == y
    }

    private fun closeRuntime(a: Double?, b: Double?): Boolean {
        if (a == null || b == null || a <= 0 || b <= 0) return true
        return abs(a - b) <= max(RUNTIME_SLACK_SEC, max(a, b) * RUNTIME_SHARE)
    }

    /** A language as its ISO 639-1 code: from "de", "de-AT", "deu"/"ger" or "German"; null when unknown. */
    private fun language(s: String?): String? {
        val tag = s?.trim()?.lowercase(Locale.ROOT)?.substringBefore('-')?.substringBefore('_')
        if (tag.isNullOrEmpty()) return null
        if (tag.length == 2) return tag
        return Locale.getISOLanguages().firstOrNull { code ->
            val l = Locale.forLanguageTag(code)
            runCatching { l.isO3Language }.getOrNull() == tag ||
                l.getDisplayLanguage(Locale.ENGLISH).lowercase(Locale.ROOT) == tag
        } ?: BIBLIOGRAPHIC[tag] ?: tag
    }

    /** ISO 639-2 bibliographic codes that differ from the terminology codes Java knows. */
    private val BIBLIOGRAPHIC = mapOf("ger" to "de", "fre" to "fr", "dut" to "nl", "chi" to "zh", "cze" to "cs")
}
