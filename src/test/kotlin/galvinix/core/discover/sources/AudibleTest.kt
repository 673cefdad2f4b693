/*
 * Tests how Audible reads a catalogue products response into Hits and builds its search URL for
 * the German region.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.Hit
import galvinix.core.discover.SearchPolicy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AudibleTest {
    private val de = SearchPolicy("DE")

    @Test
    fun `parse reads a product and skips what it cannot read`() {
        val body = """{"products": [{"asin": "B1", "title": "Der Name des Windes", "subtitle": "Teil 1",
            "authors": [{"name": "Patrick Rothfuss"}], "narrators": [{"name": "Stefan Kaminski"}],
            "series": [{"title": "Die Königsmörder-Chronik", "sequence": "1"}], "language": "german",
            "runtime_length_min": 90, "release_date": "2011-03-01", "format_type": "unabridged",
            "publisher_summary": "<p>Kvothe &amp; Denna</p>", "product_images": {"500": "https://img/1.jpg"},
            "rating": {"overall_distribution": {"display_average_rating": "4.5", "num_ratings": 12}}},
            {"asin": "B2"}]}"""
        // Shows how the fields map. runtime_length_min 90 becomes 5400 seconds, "german" becomes
        // "de", the year comes from release_date, the summary HTML is cleaned, and the URL is
        // built from the DE store and the asin.
        val hit = Hit(
            source = "audible", title = "Der Name des Windes", authors = listOf("Patrick Rothfuss"), language = "de",
            runtimeSec = 5400.0, url = "https://www.audible.de/pd/B1", sourceId = "B1", rating = 4.5, ratingCount = 12,
            subtitle = "Teil 1", narrators = listOf("Stefan Kaminski"), series = "Die Königsmörder-Chronik",
            sequence = "1", year = "2011", description = "Kvothe & Denna", imageUrl = "https://img/1.jpg", form = "unabridged",
        )
        // The second product, with only an asin, is skipped and does not fail the parse.
        assertEquals(listOf(hit), Audible(de).parse(body))
        // A body that is not JSON gives an empty list.
        assertEquals(emptyList<Hit>(), Audible(de).parse("<html>busy</html>"))
    }

    @Test
    fun `the search goes to the region's store`() {
        val url = Audible(de).searchUrl("Der Name des Windes Rothfuss", "de", de)
        // Spaces in the keywords are encoded as "+" in the query.
        assertTrue(url.startsWith("https://api.audible.de/1.0/catalog/products?keywords=Der+Name+des+Windes+Rothfuss&"), url)
    }
}
