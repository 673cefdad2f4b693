package galvinix.core

import galvinix.core.parse.Fields
import galvinix.core.parse.Tokenizer

/**
 * What a book's files say about it: the tags first (album or a lone file's title, album artist or
 * artist, narrator or composer, year, language, description), then its folder or file name
 * ("Author - Title", or the title words the [Tokenizer] leaves).
 *
 * Tag names are read without case, spaces or underscores: `album_artist` is `albumartist`.
 */
internal object LocalFields {

    fun of(group: BookGroup): Fields {
        val tags = LinkedHashMap<String, String>()
        for (file in group.files) {
            file.audio?.tags?.forEach { (name, value) ->
                val key = name.lowercase().filter(Char::isLetterOrDigit)
                if (value.isNotBlank()) tags.putIfAbsent(key, value.trim())
            }
        }
        val named = fromName(group)
        val title = tags["album"] ?: tags["title"]?.takeIf { group.files.size == 1 }
        return Fields(
            title = title ?: named.title,
            subtitle = tags["subtitle"],
            authors = (tags["albumartist"] ?: tags["artist"] ?: tags["author"])?.let(::names) ?: named.authors,
            narrators = (tags["narrator"] ?: tags["composer"])?.let(::names).orEmpty(),
            series = tags["series"],
            sequence = tags["seriespart"],
            year = (tags["year"] ?: tags["date"])?.let { YEAR.find(it)?.value },
            language = tags["language"],
            description = tags["description"] ?: tags["comment"]?.takeIf { it.length >= MIN_DESCRIPTION },
        )
    }

    /** Title and authors from the book's name: "Author - Title", else the title words alone. */
    private fun fromName(group: BookGroup): Fields {
        val base = group.location.substringAfterLast('/')
        val name = if (group.kind == "file") base.substringBeforeLast('.', base) else base
        val parts = name.split(DASH).map(String::trim).filter(String::isNotEmpty)
        if (parts.size >= 2 && parts.first().none(Char::isDigit)) {
            return Fields(title = words(parts.drop(1).joinToString(" - ")), authors = names(parts.first()))
        }
        return Fields(title = words(name))
    }

    private fun words(name: String): String = Tokenizer.tokenize(name).core.trim().ifEmpty { name.trim() }

    /** Splits a list of names on `;`, `/`, `&`, and on commas when every part is a full name. */
    fun names(s: String): List<String> {
        val parts = s.split(';', '/', '&').map(String::trim).filter(String::isNotEmpty)
        return parts.flatMap { part ->
            val commas = part.split(',').map(String::trim).filter(String::isNotEmpty)
            if (commas.size > 1 && commas.all { ' ' in it }) commas else listOf(part)
        }
    }

    private val DASH = Regex("\\s+[-–—]\\s+")
    private val YEAR = Regex("\\b\\d{4}\\b")
    private const val MIN_DESCRIPTION = 80
}
