package galvinix.core.parse

/**
 * Splits a file or folder name (without extension) into its title words and the noise
 * around them.
 */
object Tokenizer {

    /** The result of [tokenize]: [core] holds the title words, joined by single spaces. */
    data class Tokens(val core: String)

    /** Bracketed tags: (…), […], {…}. */
    private val BRACKETS = Regex("""\([^()]*\)|\[[^\[\]]*]|\{[^{}]*}""")

    /** Separators: dashes and dots unless inside a word ("Jean-Luc"), underscores, other punctuation. */
    private val SEPARATOR = Regex("""(?<!\p{L})[-–—.]+|[-–—.]+(?!\p{L})|[_,;:|~+#]+""")

    /** A track or disc number: up to three digits, or any run of digits with leading zeros. */
    private val NUMBER = Regex("""\d{1,3}|0\d*""")

    /** Disc and track markers written as one token: cd1, disc02, d1t03, t05. */
    private val MARKER = Regex("""(cd|disc|disk|track|d\d+t|t)\d+""", RegexOption.IGNORE_CASE)

    /** Words that introduce a disc or track number: "CD 1", "Track 05". */
    private val MARKER_WORDS = setOf("cd", "disc", "disk", "track")

    /** Format noise: containers, codecs, bitrates, sample rates, channel and rate modes. */
    private val FORMAT = Regex(
        """mp3|m4a|m4b|aac|flac|ogg|opus|wma|wav|vbr|cbr|mono|stereo|kbps|khz|\d+k(bps)?|\d+k?hz""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Title words of [s]: bracketed tags, separators, format noise and disc/track markers are
     * dropped, then numbers at the start, and numbers at the end that follow a separator
     * ("Prologue - 01"; "Chapter 12" keeps its number). "01 - Prologue" gives "Prologue".
     */
    fun tokenize(s: String): Tokens {
        // Each word with a flag: did a separator (not only a space) come before it?
        val words = mutableListOf<Pair<String, Boolean>>()
        var hard = false
        for (part in s.replace(BRACKETS, " _ ").replace(SEPARATOR, " _ ").split(Regex("\\s+"))) {
            when {
                part.isEmpty() -> Unit
                part == "_" -> hard = true
                else -> { words += part to hard; hard = false }
            }
        }
        val kept = mutableListOf<Pair<String, Boolean>>()
        var i = 0
        while (i < words.size) {
            val w = words[i].first
            val next = words.getOrNull(i + 1)?.first
            when {
                FORMAT.matches(w) || MARKER.matches(w) -> Unit
                w.lowercase() in MARKER_WORDS && next != null && next.all(Char::isDigit) -> i++
                else -> kept += words[i]
            }
            i++
        }
        while (kept.isNotEmpty() && NUMBER.matches(kept.first().first)) kept.removeAt(0)
        while (kept.size > 1 && kept.last().second && NUMBER.matches(kept.last().first)) kept.removeAt(kept.size - 1)
        return Tokens(kept.joinToString(" ") { it.first })
    }
}
