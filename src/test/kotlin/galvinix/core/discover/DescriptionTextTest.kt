/*
 * Checks DescriptionText.clean, which turns catalogue HTML into plain text, and key, a hash of the
 * text that ignores markup, case and spacing.
 */
package galvinix.core.discover

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DescriptionTextTest {

    @Test
    fun `clean removes markup, decodes entities and normalises whitespace`() {
        val raw = "<p>Tom &amp; Jerry&#39;s   <b>last</b>&nbsp;case.</p>\n\n\n<p>A&#x2014;B &bogus;</p>"
        // Known entities are decoded, while an unknown one such as &bogus; is kept as written. The
        // three newlines collapse into one blank line.
        assertEquals("Tom & Jerry's last case.\n\nA—B &bogus;", DescriptionText.clean(raw))
    }

    @Test
    fun `clean gives null when nothing usable is left`() {
        assertNull(DescriptionText.clean(null))
        assertNull(DescriptionText.clean("  \n "))
        // Markup, &nbsp; and spaces alone count as nothing usable.
        assertNull(DescriptionText.clean("<p> &nbsp; </p><br/>"))
    }

    @Test
    fun `key is the same for raw, cleaned and re-spaced text and fixed across versions`() {
        val raw = "<p>A  Tale of <i>Two</i> Cities</p>"
        val key = DescriptionText.key(raw)
        assertEquals(key, DescriptionText.key(DescriptionText.clean(raw)!!))
        assertEquals(key, DescriptionText.key("a tale of two\ncities"))
        // The expected value is pinned, so any change to how key normalises or hashes the text
        // fails here.
        assertEquals("bf970a3d128eda513525bbe64f3443fd8e0ccafc1cdd89d6e69af5f25980705d", key)
        assertNotEquals(key, DescriptionText.key("A Tale of Three Cities"))
    }
}
