/*
 * Checks which parts of a file name stem Tokenizer.tokenize keeps in core as title words.
 */
package galvinix.core.parse

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TokenizerTest {

    private fun core(stem: String) = Tokenizer.tokenize(stem).core

    @Test
    fun `track and disc numbers, separators, tags and format noise leave the title words`() {
        assertEquals("Prologue", core("01 - Prologue"))
        assertEquals("The Long Road", core("1-03_The_Long_Road"))
        // Disc and track markers, the bracketed bitrate, (Unabridged) and the trailing mp3 are all
        // dropped.
        assertEquals("Prologue", core("CD2 Track 05 - Prologue [128kbps] (Unabridged) mp3"))
        assertEquals("Prologue", core("Prologue - 01"))
    }

    @Test
    fun `numbers that belong to the title stay`() {
        // A number after a word such as Chapter, or one forming the whole title, stays.
        assertEquals("Chapter 12", core("Chapter 12"))
        assertEquals("1984", core("1984"))
        assertEquals("Jean-Luc Returns", core("07. Jean-Luc Returns"))
    }

    @Test
    fun `a name of numbers only has no core`() {
        // Unlike 1984, this digit-only stem leaves an empty string, not null.
        assertEquals("", core("001"))
    }
}
