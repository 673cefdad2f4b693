package galvinix.app.scan

import galvinix.app.SettingsFile
import galvinix.app.covers.CoverDownload
import galvinix.app.covers.CoverDownloads
import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.CoverPolicy
import galvinix.app.covers.CoverStore
import galvinix.app.covers.PendingImage
import galvinix.app.data.Identification
import galvinix.app.data.LibraryRepository
import galvinix.app.descriptions.DescriptionSearch
import galvinix.app.library.DownloadQuestion
import galvinix.app.library.NewLibraryQuestions
import galvinix.app.library.NewLibraryState
import galvinix.app.ratings.RatingSearch
import galvinix.app.ui.book.IdentifyRun
import galvinix.core.DetectionService
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.Audible
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.DiscoveryFile
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The scan of the local library's folders and the online lookups of its books, run with the
 * program's settings: `searchRegion` (else this computer's locale), `openRouterKey`,
 * `catalogueAddress` and `llmAddress` (the catalogue and LLM services, their own by default),
 * `scanOnline` (a scan identifies online; on by default) and `coverDownload` (the automatic
 * mode, [CoverDownload.ALWAYS] by default). The "new library" questions are kept as
 * `newLibrary` and `newLibraryAnswers`.
 */
class Lookups(
    private val repo: LibraryRepository,
    private val settings: SettingsFile,
    private val http: Http,
    private val discoveries: DiscoveryStore,
    private val covers: CoverStore,
    private val fetcher: CoverFetcher,
) {
    /** The scanner of the library folders. */
    val scanner = FolderScan(repo, discoveries, covers, ::scanService)

    /**
     * Each book keeps a single run: a new identify replaces the list instead of appending to it.
     */
    private val _runs = MutableStateFlow<Map<String, List<IdentifyRun>>>(emptyMap())

    /** The identify runs by book key, the latest of each book (for `IdentifyState.of`). */
    val identifyRuns: StateFlow<Map<String, List<IdentifyRun>>> = _runs.asStateFlow()

    /** The search policy of the `searchRegion` setting, else of this computer's locale. */
    fun policy(): SearchPolicy = RegionPolicy.of(settings.string("searchRegion"), Locale.getDefault().toLanguageTag())

    /** The automatic mode of covers, descriptions and ratings. */
    val mode: CoverDownload
        get() = CoverDownload.entries.firstOrNull { it.name == settings.string("coverDownload") } ?: CoverDownload.ALWAYS

    /**
     * Read on every use, so a changed key applies to the next lookup.
     */
    private val key: String? get() = settings.string("openRouterKey")

    /** The program's [Http], with the catalogue and the LLM at the addresses the settings give. */
    private fun net(): Http {
        // These shared addresses are set each time net() runs, so a changed address applies to the
        // next lookup.
        Audible.address = settings.string("catalogueAddress") ?: Audible.AUDIBLE
        LlmClient.address = settings.string("llmAddress") ?: LlmClient.OPENROUTER
        return http
    }

    /** The detector of a scan: online when `scanOnline` allows it. */
    fun scanService(confirmed: ConfirmedFile, previous: DiscoveryFile?): DetectionService {
        // A missing or non-boolean `scanOnline` counts as on; when off, the detector is given a
        // null Http.
        val online = (settings["scanOnline"] as? JsonPrimitive)?.booleanOrNull ?: true
        return DetectionWiring.service(net().takeIf { online }, key, policy(), confirmed, previous)
    }

    /**
     * Adds a library folder (a path or a `file://` URI) and scans it; a first folder of an empty
     * library starts the "new library" questions. Gives the folder's id.
     */
    suspend fun addFolder(folder: String): Long {
        // Counted before the folder is added, so onFolderAdded sees whether the library was empty.
        val before = repo.books().first().size
        val state = NewLibraryQuestions.onFolderAdded(newLibrary(), before)
        // Written only on a change of state; the answers are set to null so the new round starts
        // with none.
        if (state != newLibrary()) settings.set(mapOf("newLibrary" to JsonPrimitive(state.name), "newLibraryAnswers" to null))
        // The folder is scanned right after it is added; its id is returned whatever the scan
        // gives.
        return scanner.add(folder).also { scan(it) }
    }

    /** Removes a library folder with its books, covers and discovery. */
    suspend fun removeFolder(rootId: Long) = scanner.remove(rootId)

    /**
     * Scans the folder [rootId], then settles the "new library" questions and, unless they hold
     * the downloads, runs the automatic mode on its books. Gives the keys of its books.
     */
    suspend fun scan(rootId: Long): List<String>? {
        // A null from the scanner returns here, leaving the questions and the automatic mode
        // untouched.
        val keys = scanner.scan(rootId) ?: return null
        // Settled after the scan, so the book list read here already holds this folder's books.
        val state = NewLibraryQuestions.settle(newLibrary(), scanner.busy, repo.books().first(), answers())
        settings.setString("newLibrary", state.name)
        // While the questions hold downloads nothing is fetched here; answer() fetches the held
        // ratings once they close.
        if (!NewLibraryQuestions.holdsDownloads(state)) automatic(keys, mode, descriptions = true, ratings = true, covers = true)
        return keys
    }

    /** The "new library" questions on screen: none unless they are being asked. */
    suspend fun questions(): List<DownloadQuestion> =
        if (newLibrary() != NewLibraryState.ASKING) emptyList()
        else NewLibraryQuestions.pending(repo.books().first(), answers())

    /**
     * Answers the question of [kind]; with [download] that kind is fetched for every book now.
     * The questions close once every one is answered; then the ratings they held back are
     * fetched under the automatic mode.
     */
    suspend fun answer(kind: DownloadQuestion.Kind, download: Boolean) {
        val answered = answers() + kind
        settings["newLibraryAnswers"] = JsonArray(answered.map { JsonPrimitive(it.name) })
        val keys = repo.books().first().map { it.bookKey }
        if (download) {
            val covers = kind == DownloadQuestion.Kind.COVERS
            // A yes to COVERS fetches covers only; a yes to any other kind fetches descriptions.
            // Ratings wait.
            automatic(keys, CoverDownload.ALWAYS, descriptions = !covers, ratings = false, covers = covers)
        }
        // Read before settling, so the held ratings are fetched only on the step out of holding.
        val held = NewLibraryQuestions.holdsDownloads(newLibrary())
        val state = NewLibraryQuestions.settle(newLibrary(), scanner.busy, repo.books().first(), answered)
        settings.setString("newLibrary", state.name)
        // Only ratings, under the configured mode; covers and descriptions are left to the answers
        // above.
        if (held && !NewLibraryQuestions.holdsDownloads(state)) automatic(keys, mode, descriptions = false, ratings = true, covers = false)
    }

    private fun newLibrary(): NewLibraryState = NewLibraryQuestions.parse(settings.string("newLibrary"))

    private fun answers(): Set<DownloadQuestion.Kind> = NewLibraryQuestions.parseKinds(
        (settings["newLibraryAnswers"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty(),
    )

    /** The offline plans of [keys] and, as [mode] allows, their searches and cover downloads. */
    private suspend fun automatic(keys: List<String>, mode: CoverDownload, descriptions: Boolean, ratings: Boolean, covers: Boolean) =
        withContext(Dispatchers.IO) {
            val http = net()
            val policy = policy()
            // Descriptions, then ratings, then covers, one book at a time, all on the IO
            // dispatcher.
            if (descriptions) {
                val finder = DescriptionSearch.finder(http, policy, key)
                DescriptionSearch.autoPlan(repo, mode, keys).forEach { DescriptionSearch.one(repo, finder, policy, it) }
            }
            if (ratings) RatingSearch.autoPlan(repo, mode, keys).forEach { RatingSearch.one(repo, http, policy, it) }
            if (covers) CoverDownloads.autoPlan(repo, mode, keys).forEach { (book, image) ->
                CoverDownloads.download(repo, this@Lookups.covers, fetcher, book, listOf(image), manual = false)
            }
        }

    /** Identifies the book [bookKey] online (IDENTIFY); the run is kept in [identifyRuns]. */
    suspend fun identify(bookKey: String): IdentifyRun {
        val id = UUID.randomUUID().toString()
        // The RUNNING run replaces any earlier run of this book before any network work starts.
        _runs.update { it + (bookKey to listOf(IdentifyRun(id, IdentifyRun.Phase.RUNNING))) }
        val run = try {
            val book = repo.bookOnce(bookKey)?.book
            val counting = IdentifyOnline.Counting(net())
            val confirmed = Identification.confirmedFile(repo.confirmationsOnce(), listOfNotNull(book).associate { it.bookKey to it.location })
            val service = DetectionWiring.service(counting, key, policy(), confirmed, book?.let { discoveries.load(it.rootId) }, refresh = true)
            // A null result means the book is gone, which is recorded as a FAILED run.
            withContext(Dispatchers.IO) { IdentifyOnline.run(repo, discoveries, service, bookKey) { counting.answered } }
                ?.let { IdentifyRun(id, IdentifyRun.Phase.SUCCEEDED, status = it.status, candidates = it.candidates) }
                ?: IdentifyRun(id, IdentifyRun.Phase.FAILED, error = "gone")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's scope still cancels; the RUNNING run then
            // stays in identifyRuns.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a FAILED run carrying its message, which may be null.
            IdentifyRun(id, IdentifyRun.Phase.FAILED, error = e.message)
        }
        // Success or failure, the final run replaces the RUNNING one for this book.
        _runs.update { it + (bookKey to listOf(run)) }
        return run
    }

    /** Searches the book's description online (a manual tap); gives the number of texts stored. */
    suspend fun findDescription(bookKey: String): Int = withContext(Dispatchers.IO) {
        val policy = policy()
        DescriptionSearch.one(repo, DescriptionSearch.finder(net(), policy, key), policy, bookKey)
    }

    /** Searches a description for every book that lacks one; gives the books found of those considered. */
    suspend fun findDescriptions(): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val policy = policy()
        DescriptionSearch.pass(repo, DescriptionSearch.finder(net(), policy, key), policy)
    }

    /** Asks the store for every book that lacks a rating; gives the books rated of those considered. */
    suspend fun findRatings(): Pair<Int, Int> = withContext(Dispatchers.IO) { RatingSearch.pass(repo, net(), policy()) }

    /** Asks the store for the book's rating now. */
    suspend fun findRating(bookKey: String): RatingSearch.Outcome =
        withContext(Dispatchers.IO) { RatingSearch.now(repo, net(), policy(), bookKey) }

    /** Asks the store for the book's rating under its English titles, which the LLM gives. */
    suspend fun findRatingInEnglish(bookKey: String): RatingSearch.Translated = withContext(Dispatchers.IO) {
        val http = net()
        // Without a translator, a lambda giving null is passed, so translated always gets one.
        RatingSearch.translated(repo, http, policy(), bookKey, RatingSearch.translator(http, key) ?: { null })
    }

    /** The images offered for the book and not stored yet: its confirmation's, then its candidates'. */
    suspend fun offeredCovers(bookKey: String): List<PendingImage> {
        val book = repo.bookOnce(bookKey)?.book ?: return emptyList()
        val stored = repo.coversOnce(bookKey).mapNotNull { it.imageUrl }.toSet()
        val confirmation = repo.confirmationsOnce().firstOrNull { it.bookKey == bookKey }
        val confirmed = confirmation?.imageUrl?.let { CoverPolicy.Image(it, confirmation.source) }
        // The confirmation's image comes first, so distinctBy keeps it over a candidate with the
        // same URL; stored URLs are then dropped.
        return (listOfNotNull(confirmed) + book.candidates.mapNotNull { c -> c.imageUrl?.let { CoverPolicy.Image(it, c.source) } })
            .distinctBy { it.url }.filter { it.url !in stored }
    }

    /** Downloads [images] as the book's covers (a manual download); gives the number stored. */
    suspend fun downloadCovers(bookKey: String, images: List<PendingImage>): Int =
        CoverDownloads.download(repo, covers, fetcher, bookKey, images, manual = true)
}
