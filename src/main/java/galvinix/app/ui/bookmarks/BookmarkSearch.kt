package galvinix.app.ui.bookmarks

import java.text.Normalizer

/** Folded search that returns marks into the ORIGINAL string (lossless mapping). */
object BookmarkSearch {

    /** Combining diacritical marks, stripped after NFD. */
    private val marks = Regex("\\p{Mn}+")

    /** Letters with no NFD decomposition, spelled out in plain ASCII. */
    private val apart = mapOf(
        'ł' to "l", 'ß' to "ss", 'ø' to "o", 'đ' to "d",
        'ı' to "i", 'æ' to "ae", 'œ' to "oe",
    )

    /**
     * A folded string plus, for every output char, the [from, until) source range it
     * came from — the NFD expansion of one source char shares that range, so every
     * output char maps to a real source span.
     */
    class Folded(val text: String, val from: IntArray, val until: IntArray)

    fun fold(s: String): Folded {
        val out = StringBuilder()
        val from = ArrayList<Int>(s.length)
        val until = ArrayList<Int>(s.length)
        var i = 0
        while (i < s.length) {
            // Read by code point so a surrogate pair folds as one unit and both of its chars share
            // one source range.
            val cp = Character.codePointAt(s, i)
            val next = i + Character.charCount(cp)
            // One source char can fold to several output chars (NFD, apart, lowercase);
            // each inherits the SAME [from, until) range, so every output char maps to a
            // real source span even though the lengths don't match.
            val piece = String(Character.toChars(cp))
                .lowercase()
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(marks, "")
                .map { apart[it] ?: it.toString() }
                .joinToString("")
            // An empty piece adds no output chars, so that source char can never begin or end a
            // mark. For example, "ß" gives "ss", and both chars map to [i, i+1).
            piece.forEach { c ->
                out.append(c)
                from.add(i); until.add(next)
            }
            i = next
        }
        return Folded(out.toString(), from.toIntArray(), until.toIntArray())
    }

    /** The query folded and split into whitespace-separated words; empties dropped. */
    fun words(query: String): List<String> =
        query.split(Regex("\\s+")).map { fold(it).text }.filter { it.isNotEmpty() }

    /**
     * Every match mark, sorted by start, with overlapping or touching marks merged into
     * a single span ("bro" + "brook" in "brook" is one highlight, not two).
     */
    fun marks(words: List<String>, text: String): List<Mark> {
        if (words.isEmpty() || text.isEmpty()) return emptyList()
        val folded = fold(text)
        // Every word must be non-empty, since an empty word would read until[-1]; words() already
        // drops empties. Searching again from at + 1 keeps overlapping hits, so "aa" in "aaa"
        // yields marks at 0 and 1.
        val raw = words
            .flatMap { word ->
                generateSequence(folded.text.indexOf(word).takeIf { it >= 0 }) { at ->
                    folded.text.indexOf(word, at + 1).takeIf { it >= 0 }
                }.map { at -> Mark(folded.from[at], folded.until[at + word.length - 1]) }
            }
            .sortedBy { it.start }
        val merged = ArrayList<Mark>(raw.size)
        for (mark in raw) {
            val last = merged.lastOrNull()
            // Ends are exclusive, so <= also merges marks that only touch.
            if (last != null && mark.start <= last.end) {
                // maxOf keeps the farther end when a later mark lies wholly inside the last one.
                merged[merged.size - 1] = Mark(last.start, maxOf(last.end, mark.end))
            } else {
                merged.add(mark)
            }
        }
        return merged
    }

    /** True iff every word appears somewhere among the fields, in any order. */
    fun matches(words: List<String>, fields: List<String>): Boolean {
        val folded = fields.map { fold(it).text }
        // With no words, all() is true, so an empty query matches every field list.
        return words.all { word -> folded.any { it.contains(word) } }
    }

    /** null if any query word is missing from [text]; otherwise the marks into [text]. */
    fun find(query: String, text: String): List<Mark>? {
        val words = words(query)
        // An empty query gives an empty list here, not null.
        return if (matches(words, listOf(text))) marks(words, text) else null
    }
}
