/*
 * Exercises DetectionService on one fixed Snapshot of four books in three ways: offline, online
 * against local catalogue and model servers, and with an earlier discovery passed back in. The
 * class starts both servers and points Audible.address and LlmClient.address at them when it is
 * constructed. stop() restores the constants AUDIBLE and OPENROUTER after all tests. The Log
 * wrapper records every URL a run asks for, which is how the tests prove what was searched and
 * what was not.
 */
package galvinix.core

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.NetHttp
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.Audible
import galvinix.core.model.AudioInfo
import galvinix.core.model.Confirmed
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.DiscoveryFile
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import galvinix.core.parse.Fields
import galvinix.stubs.CatalogueServer
import galvinix.stubs.LlmServer
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DetectionServiceTest {
    /**
     * Both servers answer from JSON files read relative to the working directory, so the tests
     * must run from the directory holding stubs/data.
     */
    private val catalogue = CatalogueServer(File("stubs/data/catalogue.json").readText())
    private val model = LlmServer(File("stubs/data/llm.json").readText())
    private val us = SearchPolicy("US")

    /**
     * The addresses are shared, not per instance, so they stay redirected for every other user
     * until stop() resets them.
     */
    init { Audible.address = catalogue.address; LlmClient.address = model.address }

    @AfterAll
    fun stop() {
        catalogue.close(); model.close()
        Audible.address = Audible.AUDIBLE; LlmClient.address = LlmClient.OPENROUTER
    }

    /**
     * Builds a 1000-byte audio entry: sec is its duration (null when unknown) and the pairs become
     * its tag map.
     */
    private fun audio(path: String, sec: Double? = null, vararg tags: Pair<String, String>) =
        FileEntry(path, FileKind.AUDIO, 1000, audio = AudioInfo(durationSec = sec, tags = mapOf(*tags)))

    private val wind = "Patrick Rothfuss - The Name of the Wind"
    /**
     * Files are listed out of order (10, 2, 1 and CD2 before CD1) so the tests can check sorting.
     * The cover image sits in the wind folder but must not be counted among its files.
     */
    private val snapshot = Snapshot(listOf(
        audio("$wind/10.mp3", 36000.0), audio("$wind/2.mp3", 36000.0), audio("$wind/1.mp3", 28000.0),
        FileEntry("$wind/cover.jpg", FileKind.IMAGE, 10),
        audio("Dune.m4b", null, "title" to "Dune", "composer" to "Scott Brick"),
        audio("Earthsea/CD2/01.mp3"), audio("Earthsea/CD1/01.mp3"),
        audio("Der Name des Windes/01.mp3", null, "album" to "Der Name des Windes", "artist" to "Patrick Rothfuss"),
    ))
    /**
     * Earthsea is already confirmed by the user, so detection takes its fields from here and
     * should never search for it.
     */
    private val confirmed = ConfirmedFile(listOf(Confirmed(
        "Earthsea", Fields(title = "A Wizard of Earthsea", authors = listOf("Ursula K. Le Guin")),
        "unabridged", null, "user", "chosen in the app", "2026-01-01T00:00:00Z",
    )))

    /** Records the URLs asked through it. */
    private class Log(val http: Http) : Http {
        val urls = mutableListOf<String>()
        // A URL is recorded only after the wrapped call returns, so a call that throws leaves no
        // entry.
        override fun get(url: String, headers: Map<String, String>) = http.get(url, headers).also { urls += url }
        override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
            http.post(url, headers, body).also { urls += url }
    }

    /**
     * Uses the US Audible source only. A null http means offline and also no model, while llm =
     * false keeps the catalogue but drops the model.
     */
    private fun service(http: Http?, llm: Boolean = true, previous: DiscoveryFile? = null, refresh: Boolean = false, verify: Boolean = false) =
        DetectionService(
            http = http,
            llm = if (http != null && llm) LlmClient(http, "key", LlmClient.DEFAULT_MODELS) else null,
            sources = listOf(Audible(us)),
            confirmed = confirmed, previousDiscovery = previous, refresh = refresh, verifyResolved = verify,
            searchPolicy = us,
        )

    @Test
    fun `offline detection groups books and reads names and tags`() {
        val result = service(null).detect(snapshot)
        val d = result.detections
        // Detections come sorted by location. locationKind tells a folder book from a single-file
        // book such as Dune.m4b.
        assertEquals(listOf("Der Name des Windes", "Dune.m4b", "Earthsea", wind), d.map { it.location })
        assertEquals(listOf("dir", "file", "dir", "dir"), d.map { it.locationKind })
        // Track files sort by number, 1, 2, 10, not as text, and the cover image is left out.
        assertEquals(listOf("$wind/1.mp3", "$wind/2.mp3", "$wind/10.mp3"), d[3].files)
        assertEquals(listOf("Earthsea/CD1/01.mp3", "Earthsea/CD2/01.mp3"), d[2].files)
        // Duration is the sum over the book's files: 28000 + 36000 + 36000 = 100000 seconds.
        assertEquals(100000.0, d[3].durationSec)
        // Offline, only the confirmed Earthsea is identified, even though the others still get
        // fields from their names and tags.
        assertEquals(listOf(DetectionStatus.UNKNOWN, DetectionStatus.UNKNOWN, DetectionStatus.IDENTIFIED, DetectionStatus.UNKNOWN), d.map { it.status })
        // The folder name in the form Author - Title is split into author and title.
        assertEquals(Fields(title = "The Name of the Wind", authors = listOf("Patrick Rothfuss")), d[3].book)
        // The composer tag is read as the narrator.
        assertEquals(listOf("Scott Brick"), d[1].book?.narrators)
        assertEquals("A Wizard of Earthsea", d[2].book?.title)
        assertEquals(Confidence.HIGH, d[2].confidence)
        // The report holds one result per detection, in the same order, keyed by location.
        assertEquals(d.map { it.location }, result.report.results.map { it.id })
        assertEquals(Capability.OFFLINE, result.capability)
        // Without a network no discovery record is produced.
        assertNull(result.discovery)
    }

    @Test
    fun `online detection picks, declines and verifies through the stand-ins`() {
        val http = Log(NetHttp())
        val result = service(http).detect(snapshot)
        // Destructured in the sorted order checked by the offline test.
        val (windes, dune, earthsea, name) = result.detections
        assertEquals(Capability.ONLINE_LLM, result.capability)
        // A clear fit, verified by the model; the study guide stays a candidate.
        assertEquals(DetectionStatus.IDENTIFIED, name.status)
        assertEquals(Confidence.HIGH, name.confidence)
        assertEquals("The Name of the Wind", name.book?.title)
        assertEquals("unabridged", name.form)
        // The first candidate is the pick the model verified; the second, the study guide, stays
        // unverified.
        assertEquals(listOf(true, false), name.candidates.map { it.verified })
        // Two works named Dune and no author: candidates only.
        assertEquals(DetectionStatus.CANDIDATES, dune.status)
        assertEquals(2, dune.candidates.size)
        assertEquals(listOf("Scott Brick"), dune.book?.narrators)
        // Sold in the German store only.
        assertEquals(DetectionStatus.UNKNOWN, windes.status)
        // The confirmed book is not searched.
        assertEquals(DetectionStatus.IDENTIFIED, earthsea.status)
        // No URL asked during the run mentions Earthsea, so the confirmed book was skipped.
        assertTrue(http.urls.none { "Earthsea" in it })
        val items = result.discovery!!.byId()
        // The discovery record keeps the three searched books and leaves out the confirmed one.
        assertEquals(listOf("Der Name des Windes", "Dune.m4b", wind), items.keys.toList())
        assertEquals(listOf(wind), items.values.filter { it.verified }.map { it.id })
    }

    @Test
    fun `an earlier search is reused unless refreshed or an unverified pick is re-checked`() {
        // With llm = false the run searches but cannot verify, so the wind pick is identified yet
        // unverified.
        val earlier = service(NetHttp(), llm = false).detect(snapshot)
        assertEquals(DetectionStatus.IDENTIFIED, earlier.detections[3].status)

        val reuse = Log(NetHttp())
        val again = service(reuse, previous = earlier.discovery).detect(snapshot)
        assertEquals(earlier.detections.map { it.status to it.candidates }, again.detections.map { it.status to it.candidates })
        // Given the earlier discovery, and with neither refresh nor verify set, nothing is asked
        // again.
        assertEquals(emptyList<String>(), reuse.urls)

        val check = Log(NetHttp())
        val checked = service(check, previous = earlier.discovery, verify = true).detect(snapshot)
        assertEquals(2, check.urls.size) // the catalogue and the model, for the unverified pick only
        // The model's check raises the pick to HIGH confidence.
        assertEquals(Confidence.HIGH, checked.detections[3].confidence)

        val fresh = Log(NetHttp())
        service(fresh, llm = false, previous = earlier.discovery, refresh = true).detect(snapshot)
        // A refresh searches all three unconfirmed books again; with no model, those three
        // catalogue requests are all it asks.
        assertEquals(3, fresh.urls.size)
    }
}
