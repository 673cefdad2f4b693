package galvinix.app.ratings

import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.RatingEntity
import galvinix.core.discover.DescriptionMatch
import galvinix.core.discover.Hit
import galvinix.core.discover.RatingMatch
import galvinix.core.model.Candidate

/**
 * Decides which books may have their rating looked up, reusing the
 * candidates the acquire pass already learned. Every rating is tied to
 * the saved title/author, so correcting those invalidates it.
 *
 * [RETRY_MS] lets a stored row lapse so the book gets one more look.
 */
object RatingPolicy {

    /**
     * Thirty days in milliseconds: 30 × 24 × 3,600,000 = 2,592,000,000, which is above Int's
     * maximum, so the Long literal keeps the product from overflowing.
     */
    const val RETRY_MS = 30 * 24 * 3600_000L

    /**
     * Whether lookups make sense: the book must be identified, and
     * [DescriptionMatch] must accept its own title and authors.
     */
    fun askable(book: BookEntity): Boolean = book.identified &&
        DescriptionMatch.sameBook(book.title, book.authorList, book.title, book.authorList)

    /**
     * Whether acquire should ask for this book's rating: it is askable,
     * has no current rated row, and the user has not removed the rating.
     */
    fun lacks(book: BookEntity, row: RatingEntity?): Boolean =
        askable(book) &&
            shown(book, row) == null &&
            // A deliberately removed rating is not auto-searched.
            current(book, row)?.removed != true

    /**
     * The rating row that actually describes this book, or null. A
     * rating is only valid for the exact metadata it was looked up
     * under — correcting title/author must never keep showing another
     * work's stars, so a row carrying stale metadata does not count.
     */
    fun current(book: BookEntity, row: RatingEntity?): RatingEntity? =
        row?.takeIf { it.title == book.title && it.authors == book.authors }

    /** The rated row if it is current — what the UI shows. */
    fun shown(book: BookEntity, row: RatingEntity?): RatingEntity? =
        current(book, row)?.takeIf { it.rated }

    /**
     * Pick the rating out of the candidates the acquire pass already
     * gathered, or null when none is confidently the same work.
     */
    fun fromCandidates(book: BookEntity, confirmation: ConfirmationEntity?, now: Long): RatingEntity? {
        // This is the same gate as plan's, so a direct caller cannot build a rating row for a book
        // that is not askable.
        if (!askable(book)) return null
        val asked = asked(book, confirmation)
        // A failed pick returns null rather than a miss row, so plan falls through to its search
        // decision instead of storing a miss.
        val picked = RatingMatch.pick(book.candidates.map(::hit), asked) ?: return null
        return row(book, picked, now)
    }

    /**
     * The book a rating is compared under: the given title, the saved
     * authors and language, a positive runtime, and the confirmed URL
     * as the preferred match.
     */
    fun asked(book: BookEntity, confirmation: ConfirmationEntity?, title: String = book.title) = RatingMatch.Book(
        title = title,
        author = book.authorList,
        language = book.language,
        runtimeSec = book.durationSec.takeIf { it > 0 },
        prefer = confirmation?.url,
    )

    /**
     * The rating row for this book from [hit]. Without a hit, or without
     * any ratings behind it, the rating is null and the row marks a miss.
     * A [title] differing from the book's is kept as the found title.
     */
    fun row(book: BookEntity, hit: Hit?, now: Long, title: String = book.title) = RatingEntity(
        bookKey = book.bookKey,
        average = hit?.rating?.takeIf { (hit.ratingCount ?: 0) > 0 },
        count = hit?.ratingCount ?: 0,
        source = hit?.source,
        pageUrl = hit?.url,
        title = book.title,
        authors = book.authors,
        at = now,
        foundTitle = title.takeIf { it != book.title },
    )

    /**
     * This copies the candidate's fields one for one. A candidate whose rating count is null or
     * zero ends up with a null average in row.
     */
    fun hit(c: Candidate) = Hit(
        source = c.source,
        title = c.title,
        authors = c.authors,
        language = c.language,
        runtimeSec = c.runtimeSec,
        url = c.url,
        sourceId = c.sourceId,
        rating = c.rating,
        ratingCount = c.ratingCount,
    )

    /**
     * What a re-acquire should do about this book's rating, as pure data —
     * every input explicit, so the decision table is testable without the
     * app, a stub, or a provider.
     */
    fun plan(
        book: BookEntity,
        confirmation: ConfirmationEntity?,
        row: RatingEntity?,
        now: Long,
        mode: galvinix.app.covers.CoverDownload,
    ): Plan {
        // An unidentified book, or one DescriptionMatch rejects against its own title and authors,
        // is neither stored nor searched, whatever the stored row says.
        if (!askable(book)) return Plan.Nothing
        // Null both when there is no row and when the row was stored under other title/authors.
        // Either way the candidate store below may run, and fresh(null) is false, so a search can
        // follow. That store comes before the mode check, so it still applies when downloads are
        // NEVER.
        val current = current(book, row)
        // Never auto-refill what the user removed: that row is honored
        // until the book's metadata changes.
        if (current?.removed == true) return Plan.Nothing
        // Offline: the candidates this book already learned (no network), when they carry a rating.
        if (current == null) fromCandidates(book, confirmation, now)?.takeIf { it.rated }?.let { return Plan.Store(it) }
        // Search unless fetches are disabled or the current row is still fresh.
        return if (mode != galvinix.app.covers.CoverDownload.NEVER && !fresh(current, now)) Plan.Search else Plan.Nothing
    }

    /** What an acquire should do with a book's rating — pure data, no I/O. */
    sealed class Plan {
        /** Save this row. */
        data class Store(val row: RatingEntity) : Plan()

        /** No usable row: ask the providers. */
        data object Search : Plan()

        /** Nothing to do. */
        data object Nothing : Plan()
    }

    /** Whether a stored row is younger than [RETRY_MS], so no lookup is needed. */
    fun fresh(current: RatingEntity?, now: Long): Boolean =
        current != null && now - current.at < RETRY_MS

    /**
     * The title to show: the title the current rating was found under,
     * falling back to the saved title.
     */
    fun title(book: BookEntity, row: RatingEntity?): String =
        current(book, row)?.foundTitle ?: book.title

    /**
     * The marker for a removed rating: [row]'s miss marker (same stamps)
     * with the source tagged `removed`.
     */
    fun removed(book: BookEntity, now: Long): RatingEntity =
        row(book, null, now).copy(source = "removed")

    /** Search query from the title and the authors, skipping blank parts. */
    fun query(book: BookEntity, title: String = book.title): String =
        listOf(title, book.authorList.joinToString(" ")).filter(String::isNotBlank).joinToString(" ")
}
