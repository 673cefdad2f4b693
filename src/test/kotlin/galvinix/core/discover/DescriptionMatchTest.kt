/*
 * Checks DescriptionMatch.sameBook, which compares a title and author list with another after
 * folding case, punctuation, diacritics and "Last, First" names. Also checks pick, which chooses
 * one DescriptionHit for a title and authors.
 */
package galvinix.core.discover

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DescriptionMatchTest {

    /**
     * Every hit has the same text and source; only the title and authors vary.
     */
    private fun hit(title: String, vararg authors: String) = DescriptionHit("text", title, authors.toList(), "src")

    @Test
    fun `sameBook folds titles and names and allows a subtitle on one side`() {
        assertTrue(DescriptionMatch.sameBook("Pan Tadeusz", listOf("Adam Mickiewicz"), "PAN TADEUSZ!", listOf("Mickiewicz, Adam")))
        // A subtitle after a colon on one side is allowed, and one matching author among several
        // is enough.
        assertTrue(DescriptionMatch.sameBook("Łódź Nights", listOf("Zoë Ré"), "Lodz Nights: A Novel", listOf("Zoe Re", "X")))
        // A longer title that is not a subtitle, or a different author, makes a different book.
        assertFalse(DescriptionMatch.sameBook("Dune", listOf("Frank Herbert"), "Dune Messiah", listOf("Frank Herbert")))
        assertFalse(DescriptionMatch.sameBook("Dune", listOf("Frank Herbert"), "Dune", listOf("Brian Herbert")))
    }

    @Test
    fun `sameBook is false for a blank or generic title or no real author`() {
        // Blank, generic and number-only titles never match, not even against themselves.
        for (title in listOf(" ", "Unknown", "Track 01", "01")) {
            assertFalse(DescriptionMatch.sameBook(title, listOf("A B"), title, listOf("A B")), title)
        }
        assertFalse(DescriptionMatch.sameBook("Dune", emptyList(), "Dune", emptyList()))
        assertFalse(DescriptionMatch.sameBook("Dune", listOf("Various Artists"), "Dune", listOf("Various Artists")))
    }

    @Test
    fun `pick returns an element of the list, a whole-title match first, or null`() {
        val subtitled = hit("Dune: Book One", "Frank Herbert")
        val whole = hit("Dune", "Frank Herbert")
        // The whole-title match wins over the earlier subtitled one, and the very object from the
        // list is returned, as assertSame checks.
        assertSame(whole, DescriptionMatch.pick(listOf(hit("Emma", "Jane Austen"), subtitled, whole), "Dune", listOf("Frank Herbert")))
        assertSame(subtitled, DescriptionMatch.pick(listOf(subtitled), "Dune", listOf("Frank Herbert")))
        assertNull(DescriptionMatch.pick(listOf(hit("Emma", "Jane Austen")), "Dune", listOf("Frank Herbert")))
    }
}
