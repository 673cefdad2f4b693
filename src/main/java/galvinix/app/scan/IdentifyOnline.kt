package galvinix.app.scan

import galvinix.app.data.Identification
import galvinix.app.data.LibraryRepository
import galvinix.app.data.SnapshotMapper
import galvinix.core.Capability
import galvinix.core.DetectionService
import galvinix.core.DetectionStatus
import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Identifies one book online: runs detection on it, maps the result back onto the book and
 * applies it through [Identification.settleIfAgreed].
 */
internal object IdentifyOnline {

    /**
     * Detects the book under [bookKey] and applies the result.
     *
     * Returns null when the book is gone. Throws [NobodyAnswered] when the pass was online but
     * [answered] reports that no request got an answer.
     */
    suspend fun run(
        repo: LibraryRepository,
        discoveries: DiscoveryStore,
        service: DetectionService,
        bookKey: String,
        answered: () -> Int = { 1 },
    ): Outcome? {
        val book = repo.bookOnce(bookKey) ?: return null
        val snapshot = SnapshotBuilder.of(book)
        val result = service.detect(snapshot)
        // Stops here if the coroutine was cancelled during detection, before anything is written.
        currentCoroutineContext().ensureActive()
        // `answered` is read after detection, so it reflects the requests this pass made.
        if (result.capability != Capability.OFFLINE && answered() == 0) throw NobodyAnswered()

        // Map the detection back onto the book, resolving each file's uri by its relative path.
        val uris = book.files.associate { it.relPath to it.uri }
        // A file whose path is not among the book's files maps to an empty uri. Null when the
        // mapping yields no book.
        val fresh = SnapshotMapper.books(snapshot, result, book.book.rootId, { uris[it] ?: "" })
            .firstOrNull() ?: return null
        // Re-read the book so the detection is applied against its current state.
        val latest = repo.bookOnce(bookKey)?.book ?: return null
        // Only an online pass that got an answer counts as asked.
        val asked = result.capability != Capability.OFFLINE && answered() > 0
        // A finding is verified only when someone was asked and a discovered item was verified.
        val verified = asked && (result.discovery?.items?.any { it.verified } == true)
        val settled = Identification.settleIfAgreed(latest, fresh.book, verified)
        repo.applyDetection(latest, settled)
        // Persist the search even when it settled nothing.
        result.discovery?.let { discoveries.update(book.book.rootId, it) }

        val detection = result.detections.firstOrNull()
        // An offline pass reports UNKNOWN with zero candidates, whatever the detection found.
        if (!asked) return Outcome("UNKNOWN", 0, result.capability)
        val count = detection?.candidates?.size ?: 0
        // An identification that was not verified is reported as CANDIDATES when there is
        // something to choose from, otherwise as UNKNOWN.
        val status = when {
            detection == null -> "UNKNOWN"
            // A verified IDENTIFIED keeps its status. Any other status is reported by its enum
            // name.
            detection.status == DetectionStatus.IDENTIFIED && !verified ->
                if (count > 0) "CANDIDATES" else "UNKNOWN"
            else -> detection.status.name
        }
        return Outcome(status, count, result.capability)
    }

    /** The result of one online pass. */
    data class Outcome(val status: String, val candidates: Int, val capability: Capability)

    /** Wraps an [Http] and counts the requests that came back ok. */
    class Counting(
        private val http: Http,
    ) : Http {
        /**
         * An AtomicInteger keeps the count correct if requests are made from several threads.
         */
        private val count = AtomicInteger(0)
        val answered: Int get() = count.get()

        /**
         * Only ok responses are counted. A failed response is still returned unchanged. An
         * exception from the wrapped client propagates and is not counted.
         */
        override fun get(url: String, headers: Map<String, String>): HttpResponse =
            http.get(url, headers).also { if (it.ok) count.incrementAndGet() }

        override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
            http.post(url, headers, body).also { if (it.ok) count.incrementAndGet() }
    }

    /** Thrown when an online pass got no answer from any request. */
    class NobodyAnswered : RuntimeException(OFFLINE)

    /**
     * Also used as the message of NobodyAnswered.
     */
    const val OFFLINE = "offline"
}
