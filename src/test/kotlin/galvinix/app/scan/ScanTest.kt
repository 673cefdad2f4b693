/*
 * Integration tests of library scanning and online lookup against local servers: a JDK HttpServer
 * serving one image, a CatalogueServer answering with two products, and an LlmServer that knows
 * two books. Each test writes short silent WAV files into a temp folder, builds a root whose
 * settings point at those servers, then scans, identifies, edits or downloads and checks the
 * repository. The tests cover rescans that skip unchanged files, and removing a folder with the
 * files derived from it. They also cover identify, confirm, forget and offline runs, descriptions
 * and ratings including by English title, cover downloads and picks, and the first-run download
 * questions. One instance serves all tests (PER_CLASS), so the servers start once and stop in
 * @AfterAll.
 */
package galvinix.app.scan

import com.sun.net.httpserver.HttpServer
import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.covers.CoverDownload
import galvinix.app.covers.CoverDownloads
import galvinix.app.covers.CoverPolicy
import galvinix.app.data.BookEntity
import galvinix.app.library.DownloadQuestion
import galvinix.app.ratings.RatingPolicy
import galvinix.app.ratings.RatingSearch
import galvinix.app.ui.book.EditDetails
import galvinix.app.ui.book.IdentifyRun
import galvinix.app.ui.book.IdentifyState
import galvinix.app.ui.book.IdentifyView
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.Audible
import galvinix.stubs.CatalogueServer
import galvinix.stubs.LlmServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScanTest {
    init { AudioProbe } // jaudiotagger's logging off, as in the scan
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2, 3)
    /**
     * Port 0 takes a free port, which img reads back; every path except /missing.png answers 200
     * with the png bytes, and that path gives downloadCovers a failing URL.
     */
    private val images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { x ->
            x.use { if (x.requestURI.path == "/missing.png") x.sendResponseHeaders(404, -1) else { x.sendResponseHeaders(200, png.size.toLong()); x.responseBody.write(png) } }
        }
        start()
    }
    private val img = "http://localhost:${images.address.port}"
    /**
     * Both products carry an image under key 500 and a rating; the description checks look for the
     * openings of the two summaries.
     */
    private val catalogue = CatalogueServer("""{"products": [
        {"asin": "B1", "title": "The Name of the Wind", "authors": [{"name": "Patrick Rothfuss"}], "language": "english",
         "publisher_summary": "The tale of Kvothe, from his childhood in a troupe of travelling players to his years at the University.",
         "product_images": {"500": "$img/wind.png"}, "rating": {"overall_distribution": {"display_average_rating": "4.6", "num_ratings": 58214}}},
        {"asin": "B2", "title": "A Wizard of Earthsea", "authors": [{"name": "Ursula K. Le Guin"}], "language": "english",
         "publisher_summary": "Ged, the greatest sorcerer in Earthsea, was in his youth the reckless boy called Sparrowhawk.",
         "product_images": {"500": "$img/earthsea.png"}, "rating": {"overall_distribution": {"display_average_rating": "4.2", "num_ratings": 9120}}}]}""")
    /**
     * The first book lists its German title with its English one, which findRatingInEnglish relies
     * on.
     */
    private val llm = LlmServer("""{"models": ["google/gemini-2.5-flash"], "books": [
        {"titles": ["The Name of the Wind", "Der Name des Windes"], "authors": ["Patrick Rothfuss"], "english": ["The Name of the Wind"]},
        {"titles": ["A Wizard of Earthsea"], "authors": ["Ursula K. Le Guin"], "english": ["A Wizard of Earthsea"]}]}""")
    /**
     * The folder name in author - title form; a book not yet identified keeps it as its title.
     */
    private val wind = "Patrick Rothfuss - The Name of the Wind"

    @TempDir lateinit var tmp: File

    @AfterAll
    fun stop() {
        images.stop(0); catalogue.close(); llm.close()
        // The roots pointed the program-wide addresses at the stand-ins.
        Audible.address = Audible.AUDIBLE; LlmClient.address = LlmClient.OPENROUTER
    }

    /** A root over a new data folder, searching the stand-ins. */
    private fun root(vararg more: Pair<String, JsonElement>) = Galvinix(File(tmp, "data")).apply {
        // Extra pairs come after the defaults in the map sum, so a key in more replaces the
        // default of the same name.
        settings.set(mapOf<String, JsonElement>(
            "catalogueAddress" to JsonPrimitive(catalogue.address), "llmAddress" to JsonPrimitive(llm.address),
            "openRouterKey" to JsonPrimitive("key"), "searchRegion" to JsonPrimitive("US"),
        ) + more)
    }

    /** Writes a WAV of [ms] of silence (8 kHz, 8 bits, mono) with [tags] and an embedded picture when [art]. */
    private fun wav(path: String, ms: Int, vararg tags: Pair<FieldKey, String>, art: Boolean = false, base: String = "books"): File {
        // 8 000 samples a second at one byte each is 8 bytes per millisecond: 1500 ms gives 12 000
        // data bytes after the 44-byte header.
        val n = ms * 8
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes, 36 header bytes plus the data;
        // the byte rate equals the sample rate because one mono 8-bit sample is one byte.
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        // Unsigned 8-bit samples rest at 0x80, so this is silence.
        repeat(n) { b.put(0x80.toByte()) }
        val f = File(tmp, "$base/$path").apply { parentFile.mkdirs(); writeBytes(b.array()) }
        // Tags are written by reopening the file with jaudiotagger and committing; files with no
        // tags and no art stay plain WAV.
        if (tags.isNotEmpty() || art) AudioFileIO.read(f).apply {
            val tag = tagOrCreateAndSetDefault
            tags.forEach { (k, v) -> tag.setField(k, v) }
            if (art) tag.setField(ArtworkFactory.getNew().apply { binaryData = png; mimeType = "image/png" })
            commit()
        }
        return f
    }

    private val folder get() = File(tmp, "books").path

    /**
     * Keyed by title, so two books with one title would keep only the last.
     */
    private suspend fun Galvinix.books() = repository.books().first().associateBy { it.title }

    /**
     * Builds a candidate from the edit form and confirms it; !! requires the form to yield one.
     */
    private suspend fun Galvinix.edit(book: BookEntity, title: String, authors: String) =
        repository.confirm(book, EditDetails.candidate(book, EditDetails.Form(title = title, authors = authors))!!, deviceId)

    @Test
    fun `a folder scans into books, rescans keeping known files and goes with its books, covers and discovery`() = runTest {
        // Two files in one folder make one book of 1.5 + 1.0 = 2.5 s.
        wav("$wind/01.wav", 1500); wav("$wind/02.wav", 1000)
        val earthsea = wav("Earthsea/01.wav", 700)
        // A cover.jpg beside the audio becomes that book's cover URI.
        File(tmp, "books/Earthsea/cover.jpg").writeBytes(png)
        // A single tagged file outside any folder: its TITLE tag names the book and its embedded
        // picture becomes the cover.
        wav("Dune.wav", 500, FieldKey.TITLE to "Dune", art = true)
        root().use { app ->
            val id = app.lookups.addFolder(folder)
            var books = app.books()
            assertEquals(setOf("The Name of the Wind", "Earthsea", "Dune"), books.keys)
            assertEquals("HIGH", books.getValue("The Name of the Wind").confidence)
            assertEquals(2.5, books.getValue("The Name of the Wind").durationSec, 0.01)
            assertEquals(File(tmp, "books/Earthsea/cover.jpg").toURI().toString(), books.getValue("Earthsea").coverUri)
            val dune = app.repository.bookOnce(books.getValue("Dune").bookKey)!!
            assertEquals("Dune", dune.files.single().tags["title"])
            // The embedded picture is written out to a file with exactly the png bytes.
            val embedded = File(java.net.URI(dune.book.coverUri!!))
            assertTrue(embedded.readBytes().contentEquals(png))
            // The scan also writes a discovery file for this root in the data folder, which must
            // go when the folder is removed.
            val discovery = File(app.dataDir, "discovery-$id.json")
            assertTrue(discovery.isFile)
            assertNull(app.lookups.scanner.status.value)

            // A known file of the same size and time is not read again; a new one is.
            val at = earthsea.lastModified()
            // Earthsea is overwritten with zeros of the same length and its time restored; the
            // rescan must not reread it, so its 0.7 s stays.
            earthsea.writeBytes(ByteArray(earthsea.length().toInt())); earthsea.setLastModified(at)
            // A third file of 0.3 s makes the wind book 2.8 s over 3 files.
            wav("$wind/03.wav", 300)
            app.lookups.scan(id)
            books = app.books()
            assertEquals(0.7, books.getValue("Earthsea").durationSec, 0.01)
            assertEquals(3, books.getValue("The Name of the Wind").fileCount)
            assertEquals(2.8, books.getValue("The Name of the Wind").durationSec, 0.01)

            // A folder that is not there (an unplugged drive) keeps its books.
            val moved = File(tmp, "away")
            assertTrue(File(folder).renameTo(moved))
            // Scanning a missing folder returns null and removes nothing.
            assertNull(app.lookups.scan(id))
            assertEquals(3, app.books().size)

            // Removing the folder takes its books, the root row, the extracted cover and the
            // discovery file.
            app.lookups.removeFolder(id)
            assertTrue(app.books().isEmpty() && app.repository.roots().first().isEmpty())
            assertFalse(embedded.exists() || discovery.exists())
        }
    }

    @Test
    fun `a book is identified online, chosen, forgotten and typed in, no answer fails as offline`() = runTest {
        wav("$wind/01.wav", 1500)
        // scanOnline is off, so the scan leaves the book unidentified for identify to be run by
        // hand.
        root("scanOnline" to JsonPrimitive(false)).use { app ->
            app.lookups.addFolder(folder)
            var book = app.books().getValue(wind)
            assertFalse(book.identified)

            val run = app.lookups.identify(book.bookKey)
            assertEquals(IdentifyRun.Phase.SUCCEEDED, run.phase)
            // The outcome is read from the runs kept per book key, picking this run by its id.
            assertEquals("IDENTIFIED" to 1, IdentifyState.of(app.lookups.identifyRuns.value.getValue(book.bookKey), run.id).outcome)
            book = app.books().getValue("The Name of the Wind")
            assertEquals("HIGH", book.confidence)

            // Confirming the first candidate records a confirmation and raises confidence to
            // CONFIRMED, which offers FORGET.
            app.repository.confirm(book, book.candidates.first(), app.deviceId)
            book = app.repository.bookOnce(book.bookKey)!!.book
            val confirmation = app.repository.confirmationsOnce().single()
            assertEquals("CONFIRMED", book.confidence)
            assertTrue(IdentifyView.Action.FORGET in IdentifyView.of(book, confirmation).actions)

            // Forgetting returns the book to its folder title, unidentified.
            app.repository.forgetConfirmation(book)
            book = app.books().getValue(wind)
            assertFalse(book.identified)
            // Binding port 0 and closing it at once leaves a port with nothing listening, so the
            // catalogue cannot be reached and the run fails as OFFLINE.
            app.settings.setString("catalogueAddress", "http://localhost:${ServerSocket(0).use { it.localPort }}")
            val failed = app.lookups.identify(book.bookKey)
            assertEquals(IdentifyRun.Phase.FAILED to IdentifyOnline.OFFLINE, failed.phase to failed.error)

            // Details typed by hand still apply with the catalogue unreachable.
            app.edit(book, "The Name of the Wind", "Patrick Rothfuss")
            assertEquals("Patrick Rothfuss", app.books().getValue("The Name of the Wind").authors)
        }
    }

    @Test
    fun `descriptions and ratings come from the candidates offline and from the stand-ins online, also by the English title`() = runTest {
        // The German-tagged file matches nothing under its own title, only through its English
        // one.
        wav("$wind/01.wav", 1500); wav("Earthsea/01.wav", 700); wav("Der Name des Windes.wav", 600, FieldKey.LANGUAGE to "de")
        root("coverDownload" to JsonPrimitive("NEVER")).use { app ->
            app.lookups.scan(app.lookups.scanner.add(folder))
            var books = app.books()
            // Offline: the identified book's candidate gives its text and stars.
            val key = books.getValue("The Name of the Wind").bookKey
            // The scan already stored the candidate's description and rating, with no separate
            // search.
            assertTrue(app.repository.descriptionsOnce(key).single().text.startsWith("The tale of Kvothe"))
            assertEquals(4.6, app.repository.ratingOnce(key)?.average)

            app.edit(books.getValue("Earthsea"), "A Wizard of Earthsea", "Ursula K. Le Guin")
            app.edit(books.getValue("Der Name des Windes"), "Der Name des Windes", "Patrick Rothfuss")
            books = app.books()
            val earthsea = books.getValue("A Wizard of Earthsea").bookKey
            val windes = books.getValue("Der Name des Windes").bookKey
            assertEquals("de", books.getValue("Der Name des Windes").language)
            // The library-wide searches: the stand-in holds Earthsea only.
            assertEquals(1 to 2, app.lookups.findDescriptions())
            assertTrue(app.repository.bookOnce(earthsea)!!.book.description!!.startsWith("Ged"))
            assertEquals(1 to 2, app.lookups.findRatings())
            assertEquals(9120, app.repository.ratingOnce(earthsea)?.count)
            // A learned candidate without stars stores no miss: the book is searched.
            val unrated = MadeBooks.entity("u", "Dune", listOf("Frank Herbert")).copy(candidatesJson = """[{"title": "Dune", "authors": ["Frank Herbert"]}]""")
            assertEquals(RatingPolicy.Plan.Search, RatingPolicy.plan(unrated, null, null, 0, CoverDownload.ALWAYS))

            // Under its German title the book gets no description and no rating; the English title
            // finds the Wind's 4.6.
            assertEquals(0, app.lookups.findDescription(windes))
            assertEquals(RatingSearch.Outcome.NONE, app.lookups.findRating(windes))
            assertEquals(RatingSearch.Translated(RatingSearch.Outcome.FOUND, "The Name of the Wind"), app.lookups.findRatingInEnglish(windes))
            assertEquals(4.6, app.repository.ratingOnce(windes)?.average)

            // A custom description replaces the book's description.
            app.repository.saveCustomDescription(windes, "My own words about it.")
            assertEquals("My own words about it.", app.repository.bookOnce(windes)!!.book.description)
        }
    }

    @Test
    fun `covers download from the offered images, a picked one is chosen and a failed fetch stores nothing`() = runTest {
        wav("$wind/01.wav", 1500)
        root("coverDownload" to JsonPrimitive("NEVER")).use { app ->
            app.lookups.scan(app.lookups.scanner.add(folder))
            val key = app.books().getValue("The Name of the Wind").bookKey
            // Only the catalogue's image is offered for this book.
            val offered = app.lookups.offeredCovers(key)
            assertEquals(listOf("$img/wind.png"), offered.map { it.url })
            // A 404 image stores nothing and counts 0.
            assertEquals(0, app.lookups.downloadCovers(key, listOf(CoverPolicy.Image("$img/missing.png", null))))
            // The stored download becomes the book's cover, and after that nothing is offered.
            assertEquals(1, app.lookups.downloadCovers(key, offered))
            val downloaded = app.repository.coversOnce(key).single()
            assertEquals(File(downloaded.path).toURI().toString(), app.repository.bookOnce(key)!!.book.coverUri)
            assertTrue(app.lookups.offeredCovers(key).isEmpty())

            // A picked image is stored as a new cover with its own id and becomes current.
            val picked = CoverDownloads.storePicked(app.repository, app.covers, key, png, "image/png", "mine.png")!!
            assertTrue(app.repository.bookOnce(key)!!.book.coverUri!!.endsWith(".png") && picked != downloaded.id)
            // A non-image MIME type is refused with null.
            assertNull(CoverDownloads.storePicked(app.repository, app.covers, key, png, "text/plain", "notes.txt"))
            // Choosing the downloaded id switches the cover back to it.
            app.repository.chooseCover(key, "cover", downloaded.id.toString())
            assertEquals(File(downloaded.path).toURI().toString(), app.repository.bookOnce(key)!!.book.coverUri)
        }
    }

    @Test
    fun `a new library's questions hold the automatic downloads until answered, a later folder gets them`() = runTest {
        wav("$wind/01.wav", 1500)
        root().use { app ->
            app.lookups.addFolder(folder)
            val key = app.books().getValue("The Name of the Wind").bookKey
            // A new library raises two questions, covers then descriptions, and nothing downloads
            // until they are answered.
            assertEquals(listOf(DownloadQuestion.Kind.COVERS, DownloadQuestion.Kind.DESCRIPTIONS), app.lookups.questions().map { it.kind })
            assertTrue(app.repository.coversOnce(key).isEmpty() && app.repository.descriptionsOnce(key).isEmpty())

            app.lookups.answer(DownloadQuestion.Kind.COVERS, download = true)
            assertEquals(1, app.repository.coversOnce(key).size)
            // Ratings stay held while any question is open.
            assertNull(app.repository.ratingOnce(key))
            app.lookups.answer(DownloadQuestion.Kind.DESCRIPTIONS, download = false)
            assertTrue(app.lookups.questions().isEmpty())
            assertTrue(app.repository.descriptionsOnce(key).isEmpty())
            // The questions closed: the ratings they held come.
            assertEquals(4.6, app.repository.ratingOnce(key)?.average)

            // A second folder under "more", added after the answers, gets its cover, description
            // and rating right away.
            wav("Ursula K. Le Guin - A Wizard of Earthsea/01.wav", 700, base = "more")
            app.lookups.addFolder(File(tmp, "more").path)
            val earthsea = app.books().getValue("A Wizard of Earthsea")
            assertTrue(earthsea.coverUri != null && earthsea.description!!.startsWith("Ged"))
            assertEquals(4.2, app.repository.ratingOnce(earthsea.bookKey)?.average)
        }
    }
}
