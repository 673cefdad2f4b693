package galvinix.core.discover

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/** The text rules for book descriptions: cleaning for storage and a key for de-duplication. */
object DescriptionText {

    /** Tags that end a line or paragraph. */
    private val BREAK = Regex("""<\s*(br|/?p|/?div|/?li|/?ul|/?ol|/?h\d)\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val TAG = Regex("""<[^>]*>""")
    private val ENTITY = Regex("""&(#\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);""")
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "hellip" to "…", "mdash" to "—", "ndash" to "–", "lsquo" to "‘", "rsquo" to "’",
        "ldquo" to "“", "rdquo" to "”", "laquo" to "«", "raquo" to "»",
    )

    /**
     * The text as stored: markup removed (line and paragraph tags become line breaks),
     * entities decoded, spaces within a line collapsed, at most one empty line between
     * paragraphs, trimmed. Null when nothing is left that holds a letter or digit.
     */
    fun clean(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val plain = text.replace(BREAK, "\n").replace(TAG, "").replace(ENTITY) { decode(it) }
        val lines = plain.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            .map { it.replace(Regex("""[\s\u00A0]+"""), " ").trim() }
        val out = lines.joinToString("\n").replace(Regex("""\n{3,}"""), "\n\n").trim()
        return out.takeIf { t -> t.any { it.isLetterOrDigit() } }
    }

    /**
     * The de-duplication key of a text, raw or cleaned: a SHA-256 (hex) over its cleaned
     * form in NFC, lower-cased, with all whitespace collapsed. Backups and tombstones store
     * it, so this rule must not change.
     */
    fun key(text: String): String {
        val norm = Normalizer.normalize(clean(text) ?: text, Normalizer.Form.NFC)
            .lowercase(Locale.ROOT).replace(Regex("""\s+"""), " ").trim()
        return MessageDigest.getInstance("SHA-256").digest(norm.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun decode(m: MatchResult): String {
        val name = m.groupValues[1]
        val code = when {
            name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)
            name.startsWith("#") -> name.substring(1).toIntOrNull()
            else -> return NAMED[name] ?: m.value
        }
        return code?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: m.value
    }
}
