/*
 * Checks how RatingMatch.pick chooses one catalogue Hit for a book. Title and authors must agree,
 * and runtimes must agree when both are known. Among the rest, a hit in the book's language beats
 * others, and a hit at the preferred URL beats an earlier match.
 */
package galvinix.core.discover

import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class RatingMatchTest {

    /**
     * Every hit is an audible Dune by Frank Herbert rated 4.5 over 10 ratings; its url doubles as
     * its name in the asserts.
     */
    private fun hit(url: String, language: String? = null, runtimeSec: Double? = null, title: String = "Dune") =
        Hit("audible", title, listOf("Frank Herbert"), language, runtimeSec, url, null, 4.5, 10)

    private fun book(language: String? = "en", runtimeSec: Double? = 36_000.0, prefer: String? = null) =
        RatingMatch.Book("Dune", listOf("Frank Herbert"), language, runtimeSec, prefer)

    @Test
    fun `title and authors must agree`() {
        assertNull(RatingMatch.pick(listOf(hit("a", title = "Dune Messiah")), book()))
    }

    @Test
    fun `runtime must agree when both are known, the book's language wins over another`() {
        val german = hit("de", language = "german")
        val short = hit("short", runtimeSec = 20_000.0)
        val english = hit("en", language = "English", runtimeSec = 35_000.0)
        // short is dropped, at 20000 s against the book's 36000 s, while english at 35000 s
        // passes. With the book in "en", the English hit beats the earlier German one.
        assertSame(english, RatingMatch.pick(listOf(german, short, english), book()))
        assertSame(german, RatingMatch.pick(listOf(german, short), book()))
        // "deu" and "german" are taken as the same language.
        assertSame(german, RatingMatch.pick(listOf(german), book(language = "deu")))
        // With neither language nor runtime known for the book, a title and author match is
        // enough.
        assertSame(short, RatingMatch.pick(listOf(short), book(language = null, runtimeSec = null)))
    }

    @Test
    fun `the preferred URL wins over an earlier match`() {
        val first = hit("first")
        val confirmed = hit("confirmed")
        assertSame(confirmed, RatingMatch.pick(listOf(first, confirmed), book(prefer = "confirmed")))
        assertSame(first, RatingMatch.pick(listOf(first, confirmed), book(prefer = "elsewhere")))
    }
}
