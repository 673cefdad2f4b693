package galvinix.core

import galvinix.core.discover.BookSource
import galvinix.core.discover.DescriptionMatch
import galvinix.core.discover.Hit
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.Llm
import galvinix.core.model.Candidate
import galvinix.core.model.Confirmed
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import galvinix.core.model.Snapshot
import galvinix.core.parse.Fields
import java.time.Instant

/**
 * Finds the books in a [Snapshot] and identifies them.
 *
 * The snapshot's audio files are grouped into books ([BookGroups]) and each book's files are read
 * for what they say ([LocalFields]). A book the user [confirmed] (by its location) takes that
 * identity as it is, without a search. Otherwise, with [http], the [sources] are searched for the
 * book's title and first author under [searchPolicy], the hits are scored against the files, and
 * the book is IDENTIFIED when one candidate clearly fits; an [llm] is then asked which candidate
 * the files hold, and the candidate it names is verified. Every request goes through [http].
 *
 * Each book's search is recorded as a [Discovery] with the book's location as its id. A search
 * recorded in [previousDiscovery] is reused instead of searching again, unless [refresh] is set,
 * or [verifyResolved] is set and the book it resolved was not verified yet; it also stands when a
 * new search cannot be made or gets no answer.
 */
class DetectionService(
    private val http: Http? = null,
    private val llm: Llm? = null,
    private val sources: List<BookSource> = emptyList(),
    private val confirmed: ConfirmedFile = ConfirmedFile(),
    private val previousDiscovery: DiscoveryFile? = null,
    private val refresh: Boolean = false,
    private val verifyResolved: Boolean = false,
    private val searchPolicy: SearchPolicy,
) {
    /** What this service's passes can use. */
    val capability: Capability = when {
        http == null -> Capability.OFFLINE
        llm == null -> Capability.ONLINE
        else -> Capability.ONLINE_LLM
    }

    /** Detects the books of [snapshot]. Blocks while it asks the sources. */
    fun detect(snapshot: Snapshot): DetectionResult {
        val confirmedAt = confirmed.items.associateBy { it.id }
        val before = previousDiscovery?.byId().orEmpty()
        val items = mutableListOf<Discovery>()
        val detections = BookGroups.of(snapshot.files).map { group ->
            val local = LocalFields.of(group)
            val durationSec = group.files.sumOf { it.audio?.durationSec ?: 0.0 }
            val book = Book(group, local, durationSec)
            val old = before[group.location]
            val c = confirmedAt[group.location]
            if (c != null) {
                old?.let(items::add)
                return@map book.confirmed(c, old)
            }
            val earlier = old?.takeIf { it.query != null }
            val reused = earlier?.takeIf { !refresh }?.let { book.decide(it, listOf(REUSED)) }
            if (reused != null && !(verifyResolved && reused.status == DetectionStatus.IDENTIFIED && !earlier.verified)) {
                items += earlier
                return@map reused
            }
            val (fresh, item) = book.search()
            (item ?: earlier)?.let(items::add)
            // A search that could not be made or got no answer leaves the earlier one standing.
            if (item == null && earlier != null) book.decide(earlier, fresh.notes + REUSED) else fresh
        }
        return DetectionResult(
            detections = detections,
            report = Report(detections.map { ReportItem(it.location) }),
            discovery = items.takeIf { it.isNotEmpty() }?.let { DiscoveryFile(Instant.now().toString(), it) },
            capability = capability,
        )
    }

    /** One book being detected. */
    private inner class Book(val group: BookGroup, val local: Fields, val durationSec: Double) {

        /** The user's identity, with the candidates of an earlier search. */
        fun confirmed(c: Confirmed, old: Discovery?) = detection(
            status = DetectionStatus.IDENTIFIED,
            confidence = Confidence.HIGH,
            book = c.fields.copy(language = c.fields.language ?: local.language, description = local.description),
            form = c.form,
            notes = listOf("Confirmed: ${c.reasoning}"),
            candidates = old?.candidates.orEmpty(),
        )

        /**
         * Searches the sources. Gives the detection and the search's record, which is null when
         * nothing was searched or no source answered.
         */
        fun search(): Pair<Detection, Discovery?> {
            val title = local.title?.takeIf { it.isNotBlank() }
            if (http == null || title == null) {
                val why = if (http == null) "Offline: read from the files only" else "No title to search for"
                return detection(DetectionStatus.UNKNOWN, Confidence.LOW, local, notes = listOf(why)) to null
            }
            val query = listOfNotNull(title, local.authors.firstOrNull()).joinToString(" ")
            val notes = mutableListOf<String>()
            val hits = mutableListOf<Hit>()
            var answered = 0
            for (source in sources) {
                val found = try {
                    val response = http.get(source.searchUrl(query, local.language, searchPolicy), source.headers())
                    if (response.ok) source.parse(response.body) else null
                } catch (e: RuntimeException) {
                    null
                }
                if (found != null) answered++
                hits += found.orEmpty()
            }
            if (answered == 0) {
                notes += "No catalogue answered the search for \"$query\""
                return detection(DetectionStatus.UNKNOWN, Confidence.LOW, local, notes = notes) to null
            }
            notes += "Searched for \"$query\": ${hits.size} results"
            val candidates = hits.map { candidate(it) }
                .filter { it.score >= Scoring.KEEP }
                .sortedByDescending { it.score }
                .take(MAX_CANDIDATES)
            val named = llm?.takeIf { candidates.isNotEmpty() }
                ?.let { IdentityCheck(it).named(group, local, durationSec, candidates) }
            val match = named?.let { n ->
                candidates.firstOrNull { DescriptionMatch.sameBook(it.title, it.authors, n.title, n.authors) }
            }
            when {
                llm == null || candidates.isEmpty() -> Unit
                named == null -> notes += "The language model named no book"
                match == null -> notes += "The language model named \"${named.title}\", which no candidate is"
            }
            val item = Discovery(
                id = group.location,
                verifiedTitle = match?.title,
                verifiedAuthors = match?.authors.orEmpty(),
                query = query,
                candidates = candidates,
            )
            return decide(item, notes) to item
        }

        /** The detection the search recorded in [item] gives. */
        fun decide(item: Discovery, notes: List<String>): Detection {
            val named = item.verifiedTitle?.let { t ->
                item.candidates.firstOrNull { DescriptionMatch.sameBook(it.title, it.authors, t, item.verifiedAuthors) }
            }
            val candidates = item.candidates.map { it.copy(verified = it === named) }
            val verified = candidates.firstOrNull { it.verified }
            val best = candidates.firstOrNull()
            val rival = best?.let { b ->
                candidates.drop(1).firstOrNull { !DescriptionMatch.sameBook(b.title, b.authors, it.title, it.authors) }
            }
            val clear = best != null && best.score >= Scoring.PICK && (rival == null || best.score - rival.score >= Scoring.MARGIN)
            val pick = verified ?: best?.takeIf { clear }
            val status = when {
                pick != null -> DetectionStatus.IDENTIFIED
                candidates.isNotEmpty() -> DetectionStatus.CANDIDATES
                else -> DetectionStatus.UNKNOWN
            }
            val why = when {
                verified != null -> "Verified by the language model: \"${verified.title}\""
                pick != null -> "Picked \"${pick.title}\" (${percent(pick.score)})"
                best == null -> "No candidate fits"
                rival != null && best.score >= Scoring.PICK ->
                    "Several candidates fit: \"${best.title}\" (${percent(best.score)}), \"${rival.title}\" (${percent(rival.score)})"
                else -> "No candidate fits well enough: \"${best.title}\" (${percent(best.score)})"
            }
            return detection(
                status = status,
                confidence = if (verified != null) Confidence.HIGH else if (pick != null) Confidence.MEDIUM else Confidence.LOW,
                book = pick?.let(::fields) ?: local,
                form = pick?.form,
                notes = notes + why,
                candidates = candidates,
            )
        }

        /** A candidate's identity, with what the files say where it says nothing. */
        private fun fields(c: Candidate) = Fields(
            title = c.title,
            authors = c.authors,
            narrators = c.narrators.ifEmpty { local.narrators },
            series = c.series,
            sequence = c.sequence,
            year = c.year ?: local.year,
            language = c.language ?: local.language,
            description = local.description,
        )

        private fun candidate(hit: Hit): Candidate = Candidate(
            title = hit.title,
            authors = hit.authors,
            narrators = hit.narrators,
            series = hit.series,
            sequence = hit.sequence,
            year = hit.year,
            language = hit.language,
            form = hit.form,
            source = hit.source,
            url = hit.url,
            imageUrl = hit.imageUrl,
            description = hit.description,
            score = Scoring.score(local, durationSec, hit),
            reason = "found by searching ${hit.source ?: "a catalogue"}",
            runtimeSec = hit.runtimeSec,
            sourceId = hit.sourceId,
            rating = hit.rating,
            ratingCount = hit.ratingCount,
        )

        private fun detection(
            status: DetectionStatus,
            confidence: Confidence,
            book: Fields,
            form: String? = null,
            notes: List<String> = emptyList(),
            candidates: List<Candidate> = emptyList(),
        ) = Detection(
            location = group.location,
            locationKind = group.kind,
            files = group.files.map { it.relPath },
            durationSec = durationSec,
            status = status,
            confidence = confidence,
            book = book,
            form = form,
            notes = notes,
            candidates = candidates,
        )
    }

    private companion object {
        const val MAX_CANDIDATES = 5
        const val REUSED = "Reused the earlier search"

        fun percent(score: Double) = "${(score * 100).toInt()}%"
    }
}
