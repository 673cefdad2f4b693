package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.app.data.RatingEntity
import galvinix.app.ratings.RatingPolicy
import galvinix.app.ui.TextSource
import kotlin.math.roundToInt

/**
 * The book detail rating line, as pure strings.
 *
 * Aggregate rating only - never a review: a rounded average and a raw count.
 */
object RatingText {

    /**
     * The average rating rounded to one decimal, formatted as whole and tenth digits.
     * Null when no rating is shown or it has no average.
     */
    fun stars(book: BookEntity, row: RatingEntity?, t: TextSource): String? {
        val shown = RatingPolicy.shown(book, row) ?: return null
        val average = shown.average ?: return null
        // Rounding once to tenths lets a carry land in the whole digit: 7.96 becomes 80, so 8 and
        // 0, never 7 and 10.
        val tenths = (average * 10).roundToInt() // 8.0 -> 80, 8.2 -> 82
        return t.text("rating_value", tenths / 10, tenths % 10)
    }

    /** Builds the held detail from a cached row, or null when no line is shown. */
    fun line(book: BookEntity, row: RatingEntity?, t: TextSource): String? {
        val shown = RatingPolicy.shown(book, row) ?: return null
        // The raw count picks the plural form, while the displayed number is grouped by count().
        return t.plural("book_rating", shown.count,
            stars(book, row, t)!!, count(shown.count))
    }

    /** The rating page to open; present only for a shown line. */
    fun url(book: BookEntity, row: RatingEntity?): String? =
        RatingPolicy.shown(book, row)?.pageUrl

    /**
     * Thousands-grouped with a narrow no-break space, unlike locale-dependent
     * `NumberFormat` grouping.
     */
    fun count(n: Int): String =
        n.toString().reversed().chunked(3).joinToString("\u202F").reversed()

    /** The user's own star rating as a line; null when unrated. */
    fun ownLine(stars: Int?, t: TextSource): String? = stars?.let { t.text("book_rating_own", it) }

    /**
     * The whole rating line for the book screen: a held line, or a state that says why it is
     * absent.
     */
    fun state(book: BookEntity, row: RatingEntity?, t: TextSource): String =
        when {
            // This check comes first, so an unaskable book reads as unavailable even when a cached
            // line exists.
            !RatingPolicy.askable(book) -> t.text("book_rating_unavailable")
            else -> line(book, row, t) ?: t.text("book_rating_not_downloaded")
        }

    /**
     * What opening the rating line does, given the book and what is cached.
     *
     * [DOWNLOAD] fetches a rating not yet held; [UPDATE] re-fetches and replaces;
     * [UNAVAILABLE] offers no action at all.
     */
    fun ask(book: BookEntity, row: RatingEntity?): Ask = when {
        // Unaskable wins over a cached row, so such a book offers no action even when a line is
        // shown.
        !RatingPolicy.askable(book) -> Ask.UNAVAILABLE
        RatingPolicy.shown(book, row) != null -> Ask.UPDATE
        else -> Ask.DOWNLOAD
    }

    /**
     * Both fields are text keys. Only UPDATE has a remove key, and UNAVAILABLE has no ok key.
     */
    enum class Ask(val ok: String?, val remove: String? = null) {
        DOWNLOAD("book_rating_download"),
        UPDATE("book_rating_update", "book_rating_remove"),
        UNAVAILABLE(null),
    }
}
