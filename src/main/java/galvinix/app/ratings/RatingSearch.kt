package galvinix.app.ratings

import galvinix.app.covers.CoverDownload
import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.LibraryRepository
import galvinix.app.data.RatingEntity
import galvinix.core.discover.BookSource
import galvinix.core.discover.Hit
import galvinix.core.discover.Http
import galvinix.core.discover.RatingMatch
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.llm.TitleTranslator
import galvinix.core.discover.sources.Audible
import kotlinx.coroutines.flow.first

/**
 * Network side of the ratings: asks the store about books and saves the resulting rating rows.
 * The lookup and the validity rules are [RatingPolicy]'s; this only fetches and asks.
 */
object RatingSearch {

    /** The store ratings are searched with. */
    fun source(policy: SearchPolicy): BookSource = Audible(policy)

    /**
     * Plans the given books: rows the policy can settle without a search are stored, and the
     * keys of the books that still need a search are returned.
     */
    suspend fun autoPlan(
        repo: LibraryRepository,
        mode: CoverDownload,
        bookKeys: Collection<String>,
        now: Long = System.currentTimeMillis(),
    ): List<String> {
        if (bookKeys.isEmpty()) return emptyList()
        // Confirmations are loaded once for the whole batch instead of once per book.
        val confirmations = repo.confirmationsOnce().associateBy { it.bookKey }
        val missing = mutableListOf<String>()
        for (key in bookKeys) {
            // Keys with no stored book are skipped silently.
            val book = repo.bookOnce(key)?.book ?: continue
            when (val plan = RatingPolicy.plan(book, confirmations[key], repo.ratingOnce(key), now, mode)) {
                is RatingPolicy.Plan.Store -> repo.saveRating(plan.row)
                RatingPolicy.Plan.Search -> missing += key
                RatingPolicy.Plan.Nothing -> {}
            }
        }
        return missing
    }

    /**
     * Ask the store for one book. Returns true when the stored answer is rated. Books that are
     * not askable, whose rating was removed, or whose rating is still fresh are not asked.
     */
    suspend fun one(
        repo: LibraryRepository,
        http: Http,
        policy: SearchPolicy,
        bookKey: String,
        source: BookSource = source(policy),
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val book = repo.bookOnce(bookKey)?.book ?: return false
        val found = RatingPolicy.current(book, repo.ratingOnce(bookKey))
        // A removed rating is never asked again, and a fresh one is not asked until it goes stale.
        if (!RatingPolicy.askable(book) || found?.removed == true || RatingPolicy.fresh(found, now)) return false
        val confirmation = repo.confirmationsOnce().firstOrNull { it.bookKey == bookKey }
        // No usable answer from the store reports false, the same as an unrated answer.
        return ask(repo, http, policy, source, book, confirmation, now)?.rated ?: false
    }

    /**
     * Ask the store for every book that lacks a rating. Returns the number of rated books
     * found and the number of books considered.
     *
     * A proven match is stored as the rating without any search.
     */
    suspend fun pass(
        repo: LibraryRepository,
        http: Http,
        policy: SearchPolicy,
        source: BookSource = source(policy),
        onProgress: suspend (scanned: Int, total: Int, found: Int) -> Unit = { _, _, _ -> },
    ): Pair<Int, Int> {
        val confirmations = repo.confirmationsOnce().associateBy { it.bookKey }
        val books = repo.books().first().filter { RatingPolicy.lacks(it, repo.ratingOnce(it.bookKey)) }
        var found = 0
        for ((i, book) in books.withIndex()) {
            // This is reported before each book, so scanned counts the books already done and
            // never reaches total.
            onProgress(i, books.size, found)
            // Time is read per book, so each row of a long pass is stamped when it is decided.
            val now = System.currentTimeMillis()
            // A proven match replaces the search only when it is rated. An unrated one falls
            // through to ask.
            val proven = RatingPolicy.fromCandidates(book, confirmations[book.bookKey], now)?.takeIf { it.rated }
            val rating = proven?.also { repo.saveRating(it) }
                ?: ask(repo, http, policy, source, book, confirmations[book.bookKey], now)
            if (rating?.rated == true) found++
        }
        return found to books.size
    }

    /**
     * Translate one book's title, then ask the store in English with each translated title
     * until one of them yields a rated row.
     */
    suspend fun translated(
        repo: LibraryRepository,
        http: Http,
        policy: SearchPolicy,
        bookKey: String,
        titles: (BookEntity) -> List<String>?,
        source: BookSource = source(policy),
        now: Long = System.currentTimeMillis(),
    ): Translated {
        val book = repo.bookOnce(bookKey)?.book?.takeIf { RatingPolicy.askable(it) }
            ?: return Translated(Outcome.UNAVAILABLE, null)
        // Null from the translator means the model failed. An empty list still counts as an
        // answer.
        val named = titles(book) ?: return Translated(Outcome.MODEL_FAILED, null)
        val confirmation = repo.confirmationsOnce().firstOrNull { it.bookKey == bookKey }

        // Starting true makes an empty title list report NONE; NO_ANSWER is returned only when at
        // least one title was tried and every fetch failed.
        var answered = named.isEmpty()
        for (title in named) {
            // A failed fetch moves on to the next title without counting as an answer.
            val hits = fetch(http, policy, source, RatingPolicy.query(book, title), "en") ?: continue
            answered = true
            val rating = RatingPolicy.row(book, RatingMatch.pick(hits, RatingPolicy.asked(book, confirmation, title)), now, title)
            // Only a rated row is saved here. An unrated result for a translated title is never
            // stored, unlike in ask.
            if (rating.rated) {
                repo.saveRating(rating)
                return Translated(Outcome.FOUND, title)
            }
        }
        return Translated(if (answered) Outcome.NONE else Outcome.NO_ANSWER, null)
    }

    /** Ask the store for one book right away and report how it went. */
    suspend fun now(
        repo: LibraryRepository,
        http: Http,
        policy: SearchPolicy,
        bookKey: String,
        source: BookSource = source(policy),
        now: Long = System.currentTimeMillis(),
    ): Outcome {
        val book = repo.bookOnce(bookKey)?.book ?: return Outcome.UNAVAILABLE
        // Unlike one, this ignores freshness and removal. Only missing or unaskable books are
        // refused.
        if (!RatingPolicy.askable(book)) return Outcome.UNAVAILABLE
        val confirmation = repo.confirmationsOnce().firstOrNull { it.bookKey == bookKey }
        val rating = ask(repo, http, policy, source, book, confirmation, now) ?: return Outcome.NO_ANSWER
        return if (rating.rated) Outcome.FOUND else Outcome.NONE
    }

    /** One fetch and one decision; the row is saved. Null is no usable answer. */
    private suspend fun ask(
        repo: LibraryRepository,
        http: Http,
        policy: SearchPolicy,
        source: BookSource,
        book: BookEntity,
        confirmation: ConfirmationEntity?,
        now: Long,
    ): RatingEntity? {
        // The search title depends on the stored rating as well as on the book.
        val searchTitle = RatingPolicy.title(book, repo.ratingOnce(book.bookKey))
        val query = RatingPolicy.query(book, searchTitle)
        // The original title is searched in the book's language, any other title in English.
        val language = if (searchTitle == book.title) book.language else "en"
        val hits = fetch(http, policy, source, query, language) ?: return null
        val rating = RatingPolicy.row(book, RatingMatch.pick(hits, RatingPolicy.asked(book, confirmation, searchTitle)), now, searchTitle)
        // The row is saved even when it is not rated, so a negative answer is recorded too.
        repo.saveRating(rating)
        return rating
    }

    /** Null is no usable answer: a failed request or a response that was not ok. */
    private fun fetch(http: Http, policy: SearchPolicy, source: BookSource, query: String, language: String?): List<Hit>? =
        try {
            val response = http.get(source.searchUrl(query, language, policy), source.headers())
            // A response that is not ok counts as no answer, not as an empty hit list.
            if (response.ok) source.parse(response.body) else null
        } catch (e: RuntimeException) {
            null
        }

    /** Result of an on-demand lookup. */
    enum class Outcome { FOUND, NONE, NO_ANSWER, UNAVAILABLE, MODEL_FAILED }

    /**
     * The title is set only when the outcome is FOUND, and it is the translated title that
     * matched.
     */
    data class Translated(val outcome: Outcome, val title: String?)

    /** Builds a title translator from the key, or null when no usable key is set. */
    fun translator(http: Http, openRouterKey: String?): ((BookEntity) -> List<String>?)? {
        /**
         * A blank key counts as no key.
         */
        val key = openRouterKey?.takeIf { it.isNotBlank() } ?: return null
        val titles = TitleTranslator(LlmClient(http, key, LlmClient.DEFAULT_MODELS))
        return { book -> titles.englishTitles(book.title, book.authorList, book.language) }
    }
}
