package galvinix.app.data

import galvinix.core.parse.Tokenizer

/**
 * Builds the player's chapter list from the files already catalogued. Pure logic, kept out of
 * the UI.
 *
 * Three shapes of "chapters", best-first:
 * - one file, two or more real embedded chapters -> those
 * - multi-file with distinct titles on every file -> those titles, not the tokenized
 *   filenames; mixed/absent falls through to the filename rule below (partial titles never replace it)
 * - multi-file otherwise -> one chapter per file, titled from a tokenized filename
 */
object ChapterList {

    fun of(book: BookWithFiles): List<PlayableChapter> {
        val files = book.orderedFiles
        if (files.isEmpty()) return emptyList()

        // A single file with two or more non-empty embedded chapters becomes one chapter per
        // embedded chapter, sorted by start -- no tokenizing.
        if (files.size == 1) {
            // Zero-length or inverted chapters are dropped before counting, so a file with one
            // real chapter falls through to the per-file rule.
            val chapters = files[0].chapters.filter { it.end > it.start }
            if (chapters.size >= 2) {
                return chapters.sortedBy { it.start }.mapIndexed { i, c ->
                    val title = c.title?.takeIf { it.isNotBlank() } ?: numbered(i)
                    // The single file spans the whole timeline, so its offset and timeline start
                    // are the same value.
                    PlayableChapter(i, title, 0, ms(c.start), ms(c.start), ms(c.end))
                }
            }
        }
        // Multi-file: the tag titles are used only when conclusive = a title on every file AND
        // every title distinct; otherwise each chapter is titled from its filename (or its number).
        val tags = files.map { it.title?.trim()?.takeIf(String::isNotEmpty) }
        // toSet merges repeated titles, so two files both tagged "Intro" leave fewer entries than
        // files, and filenames are used instead.
        val trustTags = tags.all { it != null } && tags.toSet().size == files.size
        return files.mapIndexed { i, f ->
            val title = if (trustTags) tags[i]!!
                        else fromFileName(f.fileName).ifBlank { numbered(i) }
            PlayableChapter(
                index = i,
                title = title,
                fileIndex = i,
                fileStartMs = 0,
                startMs = ms(f.startOffsetSec),
                endMs = ms(f.startOffsetSec + f.durationSec),
            )
        }
    }

    /** The chapter containing [positionMs] in the stitched timeline, clamped to the list. */
    fun indexAt(chapters: List<PlayableChapter>, positionMs: Long): Int {
        if (chapters.isEmpty()) return 0
        // A position before the first start gives -1, which is clamped to 0. A position past the
        // last start stays on the last chapter.
        return chapters.indexOfLast { it.startMs <= positionMs }.coerceIn(0, chapters.size - 1)
    }

    private fun fromFileName(name: String): String {
        // A name without a dot is used whole as the stem.
        val stem = name.substringBeforeLast('.', name)
        val cleaned = Tokenizer.tokenize(stem).core.trim()
        return cleaned.ifBlank { stem }
    }

    /** "1", "2", ... -- just the number. */
    private fun numbered(index: Int): String = "${index + 1}"

    /**
     * Rounds to the nearest millisecond, e.g. 2.0004 s -> 2000 ms.
     */
    private fun ms(sec: Double): Long = Math.round(sec * 1000)
}
