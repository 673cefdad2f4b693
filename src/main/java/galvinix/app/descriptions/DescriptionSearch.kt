package galvinix.app.descriptions

import galvinix.app.covers.CoverDownload
import galvinix.app.data.LibraryRepository
import galvinix.core.discover.DescriptionFinder
import galvinix.core.discover.DescriptionMatch
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.DescriptionJudge
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.DefaultSources
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Imports a description when we already have one, otherwise fetches it: every
 * path asks [DescriptionPolicy] and charges the clock only on a request that
 * genuinely got an answer.
 *
 * Each call works with the finder and policy it is handed.
 */
object DescriptionSearch {

    /**
     * Build a finder from scan params. Sources come from the policy; a judge
     * is added only when a non-blank OpenRouter key is given.
     */
    fun finder(
        http: Http,
        policy: SearchPolicy,
        openRouterKey: String?,
    ): DescriptionFinder {
        val core = DefaultSources.forPolicy(policy)
        // A null or blank key yields no judge.
        val judge = openRouterKey?.takeIf { it.isNotBlank() }
            ?.let { DescriptionJudge(LlmClient(http, it, LlmClient.DEFAULT_MODELS)) }
        return DescriptionFinder(http, core, judge = judge)
    }

    /**
     * Decide each book's fate: store the local reading it yields, or return
     * its key for the network pass. Planning uses the caller's [now].
     */
    suspend fun autoPlan(
        repo: LibraryRepository,
        mode: CoverDownload,
        bookKeys: Collection<String>,
        now: Long = System.currentTimeMillis(),
    ): List<String> {
        // Returning early avoids loading every confirmation for an empty request.
        if (bookKeys.isEmpty()) return emptyList()
        // associateBy keeps the last confirmation when two share a book key.
        val byKey = repo.confirmationsOnce().associateBy { it.bookKey }

        val needSearch = mutableListOf<String>()
        for (key in bookKeys) {
            // A book that no longer exists is skipped and never queued for the network pass.
            val book = repo.bookOnce(key)?.book ?: continue
            val plan = DescriptionPolicy.plan(
                book = book,
                confirmation = byKey[key],
                rows = repo.descriptionsOnce(key),
                choice = repo.descriptionChoiceOnce(key),
                lastAttempt = repo.descriptionAttempt(key),
                now = now,
                mode = mode,
            )
            when (plan) {
                is DescriptionPolicy.Plan.Store -> repo.addDescriptions(key, listOf(plan.row))
                DescriptionPolicy.Plan.Search -> needSearch.add(key)
                DescriptionPolicy.Plan.Nothing -> Unit
            }
        }
        return needSearch
    }

    /**
     * Search one book: what a manual tap does. Returns the count reported by
     * addDescriptions, 0 when nothing was stored. Both knobs arrive as the
     * caller's params.
     */
    suspend fun one(
        repo: LibraryRepository,
        finder: DescriptionFinder,
        policy: SearchPolicy,
        bookKey: String,
    ): Int {
        val book = repo.bookOnce(bookKey)?.book ?: return 0
        if (!DescriptionPolicy.wants(
                book,
                repo.descriptionsOnce(bookKey),
                repo.descriptionChoiceOnce(bookKey),
            )
        ) return 0

        val found = try {
            finder.search(DescriptionPolicy.query(book), policy, book.language)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DescriptionFinder.Found(emptyList(), 0)
        }
        // Returning here skips markDescriptionAttempt, so a search that got no answers, or that
        // threw, leaves no attempt time behind.
        if (found.answered == 0) return 0   // the network says nothing → free retry

        // The attempt is recorded before matching, so an answered search that yields no acceptable
        // hit still counts as an attempt.
        repo.markDescriptionAttempt(bookKey, System.currentTimeMillis())
        val hit = DescriptionMatch.pick(found.hits, book.title, book.authorList)
            ?: return 0
        return repo.addDescriptions(
            bookKey,
            listOf(DescriptionPolicy.row(bookKey, hit.text, hit.source, hit.language, hit.pageUrl)),
        )
    }

    /**
     * Every book that wants a description settles, offline first.
     * Returns (found, considered).
     */
    suspend fun pass(
        repo: LibraryRepository,
        finder: DescriptionFinder,
        policy: SearchPolicy,
        onProgress: suspend (done: Int, total: Int, found: Int) -> Unit = { _, _, _ -> },
    ): Pair<Int, Int> {
        val byKey = repo.confirmationsOnce().associateBy { it.bookKey }
        val books = repo.books().first().filter {
            DescriptionPolicy.wants(
                it,
                repo.descriptionsOnce(it.bookKey),
                repo.descriptionChoiceOnce(it.bookKey),
            )
        }
        var found = 0
        books.forEachIndexed { i, book ->
            onProgress(i, books.size, found)
            // A local reading skips the network entirely and marks no attempt.
            val local = DescriptionPolicy.fromCandidates(book, byKey[book.bookKey])
            val row = local ?: run {
                val f = runCatching {
                    finder.search(DescriptionPolicy.query(book), policy, book.language)
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(DescriptionFinder.Found(emptyList(), 0))
                if (f.answered > 0) {
                    repo.markDescriptionAttempt(book.bookKey, System.currentTimeMillis())
                }
                val hit = DescriptionMatch.pick(f.hits, book.title, book.authorList)
                hit?.let {
                    DescriptionPolicy.row(book.bookKey, it.text, it.source, it.language, it.pageUrl)
                }
            }
            // A book counts as found only when addDescriptions reports at least one stored row.
            if (row != null && repo.addDescriptions(book.bookKey, listOf(row)) > 0) found++
        }
        return found to books.size
    }
}
