package galvinix.core

import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind

/** The files of one book: [location] is its folder ([kind] `"dir"`) or its one file (`"file"`). */
internal data class BookGroup(val location: String, val kind: String, val files: List<FileEntry>)

/**
 * Groups a snapshot's audio files into books. The audio files of a folder are one book, with
 * disc folders ("CD 1", "Disc 2", "Part 3") counted into the folder above them; files at the root,
 * and folders holding only several single-file books (.m4b), give one book per file. Books come
 * ordered by location, their files in play order: by relative path, numbers compared as numbers.
 */
internal object BookGroups {

    fun of(files: List<FileEntry>): List<BookGroup> {
        val books = mutableListOf<BookGroup>()
        val byFolder = files.filter { it.kind == FileKind.AUDIO }.groupBy { bookFolder(parent(it.relPath)) }
        for ((folder, audio) in byFolder) {
            val sorted = audio.sortedWith(compareBy(NaturalOrder) { it.relPath })
            val separate = folder.isEmpty() ||
                (sorted.size > 1 && sorted.all { parent(it.relPath) == folder && it.relPath.endsWith(".m4b", true) })
            if (separate) sorted.mapTo(books) { BookGroup(it.relPath, "file", listOf(it)) }
            else books += BookGroup(folder, "dir", sorted)
        }
        return books.sortedWith(compareBy(NaturalOrder) { it.location })
    }

    private val DISC = Regex("(?i)(cd|disc|disk|part)[\\s._-]*\\d+")

    private fun parent(path: String): String = path.substringBeforeLast('/', "")

    private fun bookFolder(folder: String): String =
        if ('/' in folder && DISC.matches(folder.substringAfterLast('/').trim())) parent(folder) else folder
}

/** Orders paths as people read them: runs of digits by their value, the rest ignoring case. */
internal object NaturalOrder : Comparator<String> {
    private val CHUNK = Regex("\\d+|\\D+")

    override fun compare(a: String, b: String): Int {
        val x = CHUNK.findAll(a).map { it.value }.toList()
        val y = CHUNK.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(x.size, y.size)) {
            val c = chunk(x[i], y[i])
            if (c != 0) return c
        }
        return if (x.size != y.size) x.size - y.size else a.compareTo(b)
    }

    private fun chunk(p: String, q: String): Int =
        if (p[0].isDigit() && q[0].isDigit()) {
            val m = p.trimStart('0')
            val n = q.trimStart('0')
            compareValuesBy(m, n, { it.length }, { it })
        } else {
            p.compareTo(q, ignoreCase = true)
        }
}
