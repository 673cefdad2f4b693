package galvinix.core

import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind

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
