package galvinix.app.descriptions

import galvinix.app.covers.CoverDownload
import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.DescriptionChoiceEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.data.DescriptionResolver
import galvinix.core.discover.DescriptionHit
import galvinix.core.discover.DescriptionMatch
import galvinix.core.discover.DescriptionText
import galvinix.core.model.Candidate

/**
 * Whether a resolved book still wants a book description, and how to get
 * one: from its stored candidates or by a search, under the same
 * "Automatic download" setting the cover uses.
 */
object DescriptionPolicy {

    /** Minimum gap between two description searches for one book: 30 days. */
    const val RETRY_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * Does this book still want a description? Only a fully identified book
     * whose file carries no usable description and which has no usable,
     * non-removed description row. A choice of "None" (kind `none`) counts
     * as an answer too.
     */
    fun wants(
        book: BookEntity,
        rows: List<DescriptionEntity>,
        choice: DescriptionChoiceEntity?,
    ): Boolean {
        if (!book.identified) return false
        if (DescriptionResolver.usable(book.fileDescription)) return false
        // A "removed" row does not count, so removing a description leaves the book wanting
        // another.
        if (rows.any { it.kind != "removed" && DescriptionResolver.usable(it.text) }) {
            return false
        }
        if (choice?.kind == "none") return false
        return true
    }

    /**
     * A description row taken from the book's own candidates, if one fits.
     *
     * With a confirmation, the confirmed hit is used: by its URL, or else the
     * matching candidate from the confirmed source. Without one (or without a
     * fit), an identified book takes the candidate matching its own title and
     * authors.
     */
    fun fromCandidates(book: BookEntity, confirmation: ConfirmationEntity?): DescriptionEntity? {
        // Filtering first means both paths pick only from candidates with usable text, which the
        // !! on the cleaned text below relies on.
        val candidates = book.candidates.filter {
            DescriptionText.clean(it.description) != null
        }

        // The null check on the URL keeps a confirmation without a URL from matching candidates
        // that also have none. When the confirmation yields no fit, the chain falls through to the
        // identified-book match.
        val chosen = confirmation?.let { confirmed ->
            candidates.firstOrNull { confirmed.url != null && it.url == confirmed.url }
                ?: matching(candidates.filter { it.source == confirmed.source }, confirmed.title, confirmed.authorList)
        } ?: book.takeIf { it.identified }?.let {
            matching(candidates, it.title, it.authorList)
        } ?: return null

        return row(
            bookKey = book.bookKey,
            text = DescriptionText.clean(chosen.description)!!,
            source = chosen.source,
            language = chosen.language,
            pageUrl = chosen.url,
        )
    }

    /**
     * Pick the candidate that [DescriptionMatch] accepts for this title and
     * these authors, or null when none is accepted.
     */
    private fun matching(
        candidates: List<Candidate>,
        title: String,
        authors: List<String>,
    ): Candidate? {
        // Every list passed here was filtered in fromCandidates to descriptions that clean to
        // non-null, so the !! relies on that filter.
        val hits = candidates.map {
            DescriptionHit(
                description = it.description!!,
                title = it.title,
                authors = it.authors,
                source = it.source,
            )
        }
        // Hits are built in the same order as candidates, so the picked hit's index is its
        // candidate's index.
        val hit = DescriptionMatch.pick(hits, title, authors) ?: return null
        return candidates[hits.indexOf(hit)]
    }

    /** The "downloaded" description row for a chosen text. */
    fun row(
        bookKey: String,
        text: String,
        source: String?,
        language: String?,
        pageUrl: String?,
        at: Long = System.currentTimeMillis(),
    ): DescriptionEntity = DescriptionEntity(
        bookKey = bookKey,
        kind = "downloaded",
        text = text,
        source = source,
        language = language,
        pageUrl = pageUrl,
        addedAt = at,
    )

    /**
     * What this book needs done about a description, as one decision: nothing,
     * storing a row found among the candidates, or a search when automatic
     * download is allowed and the retry window has passed.
     */
    fun plan(
        book: BookEntity,
        confirmation: ConfirmationEntity?,
        rows: List<DescriptionEntity>,
        choice: DescriptionChoiceEntity?,
        lastAttempt: Long?,
        now: Long,
        mode: CoverDownload,
    ): Plan {
        // Stored candidates are tried before any search, and a fitting one is stored even when the
        // mode is NEVER; only the search is gated by mode and the retry window.
        if (!wants(book, rows, choice)) return Plan.Nothing
        fromCandidates(book, confirmation)?.let { return Plan.Store(it) }
        // For example, with an attempt at 0, a search is allowed again from now = 2,592,000,000
        // ms.
        return if (mode != CoverDownload.NEVER && mayAttempt(lastAttempt, now)) Plan.Search
        else Plan.Nothing
    }

    /**
     * What a book needs. [Store] carries a row ready to be stored, [Search]
     * asks for a network search, [Nothing] leaves the book as it is.
     */
    sealed class Plan {
        data class Store(val row: DescriptionEntity) : Plan()
        data object Search : Plan()
        data object Nothing : Plan()
    }

    /** True when nothing was attempted yet or the last attempt is at least [RETRY_MS] old. */
    fun mayAttempt(lastAttempt: Long?, now: Long): Boolean =
        lastAttempt == null || now - lastAttempt >= RETRY_MS

    /** Search terms: title and authors, blank parts left out. */
    fun query(book: BookEntity): String = listOf(
        book.title,
        book.authorList.joinToString(" "),
    ).filter { it.isNotBlank() }.joinToString(" ")

}
