package galvinix.app.notes

import galvinix.app.ui.TextSource
import galvinix.app.ui.bookmarks.BookmarkView
import galvinix.app.ui.library.LibraryFilter
import java.time.ZoneId
import java.util.Locale

/** Pure note logic. */
internal object BookNotes {

    /**
     * Newest first: by edit time, then by creation time for edits that landed in the same millisecond.
     */
    fun ordered(notes: List<BookNote>): List<BookNote> =
        notes.sortedWith(compareByDescending<BookNote> { it.changedAt }.thenByDescending { it.createdAt })

    /** Nothing worth saving — both title and text are blank. */
    fun isEmpty(title: String, text: String): Boolean = title.isBlank() && text.isBlank()

    /**
     * What a card shows as the title: own title when present; otherwise the first non-empty line of
     * the text, marked as untitled.
     */
    fun shownTitle(n: BookNote): ShownTitle {
        // A blank title counts as absent, so a card never shows an empty own title.
        val title = n.title.trim()
        if (title.isNotEmpty()) return ShownTitle(title, untitled = false)
        val first = n.text.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() }
        // Blank title and blank text give an empty title that is not marked untitled.
        return if (first == null) ShownTitle("", untitled = false) else ShownTitle(first, untitled = true)
    }

    /** Longest preview line; a longer one is cut and gets an ellipsis. */
    private const val PREVIEW_LINE_MAX = 200

    /**
     * The card's text preview: the first [lines] non-empty lines, trimmed, each cut to
     * [PREVIEW_LINE_MAX].
     */
    fun preview(text: String, lines: Int = 2): String =
        text.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .take(lines)
            .joinToString("\n") { cut(it, PREVIEW_LINE_MAX) }

    /** Cuts [s] to at most [max] chars; an ellipsis is appended only when it was cut. */
    private fun cut(s: String, max: Int): String {
        if (s.length <= max) return s
        var end = max
        // With max 200 and a high surrogate at index 199, the cut falls at 199 so no half pair is
        // kept.
        if (s[end - 1].isHighSurrogate()) end-- // we will not split the pair
        return s.substring(0, end).trimEnd() + ELLIPSIS
    }

    /** The notes as cards, newest first. */
    fun cards(notes: List<BookNote>, t: TextSource, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): List<NoteCard> =
        ordered(notes).map { n ->
            val shown = shownTitle(n)
            NoteCard(
                uid = n.uid,
                title = shown.text,
                untitled = shown.untitled,
                date = BookmarkView.shortDate(n.changedAt, locale, zone),
                preview = preview(n.text),
            )
        }

    /**
     * The first matching note, newest first, with a snippet from its text, or else from its title.
     */
    fun match(notes: List<BookNote>, words: List<String>): NoteMatch? {
        val ws = words.filter(String::isNotEmpty)
        // indexOf("") matches at 0, so empty words are dropped, and with none left nothing
        // matches.
        if (ws.isEmpty()) return null
        for (n in ordered(notes)) {
            // Text is searched before title; the first note in newest-first order with any hit
            // wins.
            val s = snippetOf(n.text, ws) ?: snippetOf(n.title, ws) ?: continue
            return NoteMatch(n.uid, shownTitle(n), s)
        }
        return null
    }

    private class Folded(val text: String, val origin: IntArray)

    /**
     * [LibraryFilter.fold] applied char by char, with an index map back to the source string:
     * [origin][i] is the start of the source char that folded char i came from. A char that folds
     * into several ("ß" → "ss") gives each of them its own start.
     */
    private fun fold(s: String): Folded {
        val sb = StringBuilder()
        val origin = ArrayList<Int>()
        var i = 0
        while (i < s.length) {
            // Steps by code point so a surrogate pair is folded as one unit and both its chars map
            // to one start.
            val n = Character.charCount(s.codePointAt(i))
            val f = LibraryFilter.fold(s.substring(i, i + n))
            sb.append(f)
            repeat(f.length) { origin.add(i) }
            i += n
        }
        return Folded(sb.toString(), origin.toIntArray())
    }

    private fun snippetOf(source: String, words: List<String>): String? {
        // collapse whitespace runs into one space
        val text = source.replace(Regex("\\s+"), " ").trim()
        // Folded after collapsing, so origin indices point into the collapsed text, not into
        // source.
        val f = fold(text)
        // the earliest match of any word
        var at = -1
        var len = 0
        for (w in words) {
            // Words are compared against folded text as given, so callers must pass them already
            // folded.
            val i = f.text.indexOf(w)
            if (i >= 0 && (at < 0 || i < at)) { at = i; len = w.length }
        }
        if (at < 0) return null
        val matchStart = f.origin[at]
        // The match end is the origin of the folded char just after it. If ß at 4 folds to two
        // chars, a match over both ends at source index 5.
        val matchEnd = if (at + len < f.origin.size) f.origin[at + len] else text.length
        var start = (matchStart - SNIPPET_SIDE).coerceAtLeast(0)
        var end = (matchEnd + SNIPPET_SIDE).coerceAtMost(text.length)
        if (start > 0) {
            // start at a word boundary, but never past the match itself
            val space = text.indexOf(' ', startIndex = start)
            // The boundary space must lie before the match; otherwise the raw start is kept, moved
            // off a low surrogate.
            start = if (start <= space && space < matchStart) space + 1 else safeStart(text, start)
        }
        if (end < text.length) {
            val space = text.lastIndexOf(' ', startIndex = end)
            // A space at or past matchEnd keeps the whole match; otherwise cut at the raw end
            // without splitting a pair.
            end = if (space >= matchEnd) space else safeEnd(text, end)
        }
        return (if (start > 0) ELLIPSIS else "") + text.substring(start, end).trim() +
            (if (end < text.length) ELLIPSIS else "")
    }

    private fun safeStart(s: String, i: Int) = if (i < s.length && s[i].isLowSurrogate()) i + 1 else i
    private fun safeEnd(s: String, i: Int) = if (i > 0 && s[i - 1].isHighSurrogate()) i - 1 else i

    private const val SNIPPET_SIDE = 40
    private const val ELLIPSIS = "…"
}
