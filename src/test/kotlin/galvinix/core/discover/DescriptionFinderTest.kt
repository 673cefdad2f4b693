/*
 * Tests DescriptionFinder against the local catalogue and model servers. With a DescriptionJudge,
 * descriptions of other books are dropped and found.answered counts the answers; without one,
 * every description the catalogue returns is kept. The server addresses are redirected in init and
 * restored in stop().
 */
package galvinix.core.discover

import galvinix.core.discover.llm.DescriptionJudge
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.Audible
import galvinix.stubs.CatalogueServer
import galvinix.stubs.LlmServer
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DescriptionFinderTest {
    private val catalogue = CatalogueServer(File("stubs/data/catalogue.json").readText())
    private val model = LlmServer(File("stubs/data/llm.json").readText())
    private val http = NetHttp()
    private val judge = DescriptionJudge(LlmClient(http, "key", LlmClient.DEFAULT_MODELS))

    init { Audible.address = catalogue.address; LlmClient.address = model.address }

    @AfterAll
    fun stop() {
        catalogue.close(); model.close()
        Audible.address = Audible.AUDIBLE; LlmClient.address = LlmClient.OPENROUTER
    }

    /**
     * Builds a finder over the US Audible source only; a null judge turns the filtering off.
     */
    private fun finder(judge: DescriptionJudge?) = DescriptionFinder(http, listOf(Audible(SearchPolicy("US"))), judge)

    @Test
    fun `the judge drops descriptions of other books and the answers are counted`() {
        val query = "The Name of the Wind Patrick Rothfuss"
        val found = finder(judge).search(query, SearchPolicy("US"), "en")
        assertEquals(1, found.answered)
        val hit = found.hits.single()
        assertEquals("audible" to "https://www.audible.com/pd/B002UZMLXM", hit.source to hit.pageUrl)
        assertEquals("Told in Kvothe's own voice", hit.text.substringBefore(','))
        // The same query without the judge gives two hits, so the judge dropped one.
        assertEquals(2, finder(null).search(query, SearchPolicy("US"), "en").hits.size)
        // The German store holds the German edition.
        val german = finder(judge).search("Der Name des Windes Patrick Rothfuss", SearchPolicy("DE"), "de")
        assertEquals(listOf("Der Name des Windes"), german.hits.map { it.title })
    }

    @Test
    fun `a catalogue that does not answer counts nothing`() {
        // The server is closed right after it starts, so its address refuses connections. The
        // search then finds nothing and answered stays 0.
        Audible.address = CatalogueServer("""{"products": []}""").apply { close() }.address
        try {
            assertEquals(DescriptionFinder.Found(emptyList(), 0), finder(judge).search("Dune", SearchPolicy("US"), null))
        } finally {
            // Puts back the catalogue server's address for the other tests, even when the
            // assertion fails.
            Audible.address = catalogue.address
        }
    }
}
