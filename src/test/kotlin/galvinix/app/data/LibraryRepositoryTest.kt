package galvinix.app.data

import java.io.File
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LibraryRepositoryTest {

    @Test
    fun `a scanned book is stored with its files and progress and read back after reopening`(@TempDir dir: File) = runTest {
        val file = File(dir, "library.db")
        val key = BookKey.ofSizes(listOf(100L, 200L))
        val files = listOf(
            AudioFileEntity(key, "Book/01.mp3", "file:/books/Book/01.mp3", 0, 100, 60.0, 0.0, "[]", "One"),
            AudioFileEntity(key, "Book/02.mp3", "file:/books/Book/02.mp3", 1, 200, 90.0, 60.0, "[]", "Two"),
        )
        val book = BookEntity(
            bookKey = key, rootId = 0, location = "Book", locationKind = "dir", title = "Book",
            subtitle = null, authors = BookEntity.join(listOf("Ann Author")), narrators = "",
            series = null, sequence = null, year = null, description = null, language = "en",
            identified = true, confidence = "HIGH", form = null, durationSec = 150.0, fileCount = 2,
            hasCover = false, coverRelPath = null, coverUri = null, notes = "", candidatesJson = "[]",
            lastSeenAt = 5, fileDescription = "<p>A story&nbsp;told twice.</p>",
        )
        val progress = ProgressEntity(key, 70_000, 6, speed = 1.25f, lastPlayedAt = 6)

        val db = LibraryDatabase.open(file)
        val repo = LibraryRepository(db.dao)
        val root = repo.addRoot("file:/books", "Books")
        repo.upsertScan(root, listOf(BookWithFiles(book.copy(rootId = root), files)), scannedAt = 5)
        repo.saveProgress(progress)
        db.close()

        val again = LibraryDatabase.open(file)
        try {
            val reread = LibraryRepository(again.dao)
            val stored = reread.bookOnce(key)!!
            assertEquals(book.copy(rootId = root, addedAt = 5, description = "A story told twice."), stored.book)
            assertEquals(files, stored.orderedFiles)
            assertEquals(progress, reread.progressOnce(key))
            assertEquals(5L, reread.root(root)!!.lastScanAt)
        } finally {
            again.close()
        }
    }
}
