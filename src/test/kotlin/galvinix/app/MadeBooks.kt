package galvinix.app

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookKey
import galvinix.app.data.BookWithFiles
import java.io.File

/** Made-up books for the job tests: small files in a folder, stored through the root as a scan stores them. */
object MadeBooks {
    /** One book: its title, its authors (joined as [BookEntity] joins them) and one file per chapter title. */
    data class Book(val title: String, val authors: List<String>, val chapters: List<String> = listOf("Opening", "Middle", "Ending"))

    const val CHAPTER_SEC = 600.0
    val DUNE = Book("Dune", listOf("Frank Herbert"))
    val EMMA = Book("Emma", listOf("Jane Austen"))

    /** Stores [books] as one scanned folder under [dir] at [at]; their keys, in order. */
    suspend fun store(app: Galvinix, dir: File, books: List<Book> = listOf(DUNE, EMMA), at: Long = 1): List<String> {
        val root = app.repository.addRoot(dir.toPath().toUri().toString(), dir.name)
        var size = 100
        val made = books.map { b ->
            val folder = File(dir, b.title).apply { mkdirs() }
            val files = b.chapters.indices.map { File(folder, "%02d.mp3".format(it + 1)).apply { writeBytes(ByteArray(size++)) } }
            val key = BookKey.ofSizes(files.map { it.length() })
            val rows = files.mapIndexed { i, f ->
                AudioFileEntity(key, "${b.title}/${f.name}", f.toURI().toString(), i, f.length(), CHAPTER_SEC, i * CHAPTER_SEC, "[]", b.chapters[i])
            }
            BookWithFiles(entity(key, b.title, b.authors, root, at).copy(durationSec = CHAPTER_SEC * files.size, fileCount = files.size), rows)
        }
        app.repository.upsertScan(root, made, scannedAt = at)
        return made.map { it.book.bookKey }
    }

    /** A book row with only what the tests look at set. */
    fun entity(key: String, title: String, authors: List<String>, rootId: Long = 0, at: Long = 1) = BookEntity(
        bookKey = key, rootId = rootId, location = title, locationKind = "dir", title = title, subtitle = null,
        authors = BookEntity.join(authors), narrators = "", series = null, sequence = null, year = null,
        description = null, language = "en", identified = true, confidence = "HIGH", form = null,
        durationSec = CHAPTER_SEC, fileCount = 1, hasCover = false, coverRelPath = null,
        coverUri = null, notes = "", candidatesJson = "[]", lastSeenAt = at,
    )
}
