package galvinix.app

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookKey
import galvinix.app.data.BookWithFiles
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** Made-up books for the job tests: small files in a folder, stored through the root as a scan stores them. */
object MadeBooks {
    /**
     * One book: its title, its authors (joined as [BookEntity] joins them), one file per chapter title
     * lasting [seconds] each, and the folder image [cover] when it has one.
     */
    data class Book(
        val title: String,
        val authors: List<String>,
        val chapters: List<String> = listOf("Opening", "Middle", "Ending"),
        val seconds: List<Double> = chapters.map { CHAPTER_SEC },
        val cover: ByteArray? = null,
    )

    /**
     * The length of each chapter when a book gives no [Book.seconds].
     */
    const val CHAPTER_SEC = 600.0
    val DUNE = Book("Dune", listOf("Frank Herbert"))
    val EMMA = Book("Emma", listOf("Jane Austen"))

    /**
     * Stores [books] as one scanned folder under [dir] at [at]; their keys, in order. The files are
     * empty, each of its own size, or silent WAV files of their length when [wav] (for a speaker to read).
     */
    suspend fun store(app: Galvinix, dir: File, books: List<Book> = listOf(DUNE, EMMA), at: Long = 1, wav: Boolean = false): List<String> {
        val root = app.repository.addRoot(dir.toPath().toUri().toString(), dir.name)
        // Each empty file is one byte longer than the last (100, 101, …), so keys built from sizes
        // differ between books.
        var size = 100
        val made = books.map { b ->
            val folder = File(dir, b.title).apply { mkdirs() }
            val files = b.seconds.mapIndexed { i, s ->
                File(folder, "%02d.%s".format(i + 1, if (wav) "wav" else "mp3")).apply { if (wav) silence(this, s) else writeBytes(ByteArray(size++)) }
            }
            // With [wav] the lengths follow the seconds, not [size].
            val key = BookKey.ofSizes(files.map { it.length() })
            // Each file's start within the book; after the loop the whole length, e.g. files of 60
            // and 90 s start at 0 and 60 and the book lasts 150 s.
            var offset = 0.0
            val rows = files.mapIndexed { i, f ->
                AudioFileEntity(key, "${b.title}/${f.name}", f.toURI().toString(), i, f.length(), b.seconds[i], offset, "[]", b.chapters[i])
                    .also { offset += b.seconds[i] }
            }
            // The cover row's path is relative to [dir], as the file rows' paths are.
            val images = b.cover?.let { File(folder, "cover.jpg").apply { writeBytes(it) } }
                ?.let { """[{"relPath":"${b.title}/cover.jpg","uri":"${it.toURI()}"}]""" } ?: "[]"
            BookWithFiles(entity(key, b.title, b.authors, root, at).copy(durationSec = offset, fileCount = files.size, hasCover = b.cover != null, imagesJson = images), rows)
        }
        app.repository.upsertScan(root, made, scannedAt = at)
        return made.map { it.book.bookKey }
    }

    /** Writes [seconds] of silence (8 kHz, 8 bits, mono) as a WAV [file]. */
    private fun silence(file: File, seconds: Double) {
        // 8 000 one-byte samples per second: 4.0 s is 32 000 bytes of sound.
        val samples = (seconds * 8_000).toLong()
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(ByteArray(samples.toInt())), AudioFormat(8_000f, 8, 1, true, false), samples),
            AudioFileFormat.Type.WAVE, file,
        )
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
