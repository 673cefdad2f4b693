/*
 * Checks the helpers behind a book screen against real stored data. The test stores two made
 * books, confirms Dune against a Candidate and saves a position. It then reads the book, its root
 * and its chapter list back and passes them to BookDetails, BookText, RowFold and QueueText,
 * checking the strings a user would see. The stops and the queue come from the library marks and
 * the settings prefs, as the screen would read them.
 */
package galvinix.app.ui.book

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.data.ChapterList
import galvinix.app.data.ProgressEntity
import galvinix.app.data.StopEntity
import galvinix.app.playback.BookQueue
import galvinix.app.ui.QueueText
import galvinix.core.model.Candidate
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BookScreenJobTest {

    @Test
    fun `the book screen shows a stored book's details, play label, stops and queue question`(@TempDir dir: File) = runBlocking {
        Galvinix(File(dir, "data")).use { app ->
            val folder = File(dir, "books")
            val (dune, emma) = MadeBooks.store(app, folder)
            val library = app.libraries.active.value
            val candidate = Candidate("Dune", listOf("Frank Herbert"), source = "audible", url = "https://example.com/dune")
            // Confirming with the candidate is what later gives the "identified_by" row its source
            // and link; 3 is the stamp.
            app.repository.confirm(library.books.bookOnce(dune)!!.book, candidate, app.deviceId, 3)
            // 70,000 ms is shown below as "Resume at 1:10".
            library.marks.saveProgress(ProgressEntity(dune, 70_000, 4))
            val book = library.books.bookOnce(dune)!!
            val root = app.repository.root(book.book.rootId)!!
            val chapters = ChapterList.of(book)

            // The rows are keyed by strings; the assertion below picks each value by its key.
            val details = BookDetails.rows(book.book, book.files, RootPath.of(root.treeUri, root.displayName), chapters.size, app.repository.confirmation(dune).first())
            assertEquals(listOf("Dune", "3", "30 min", folder.path + "/Dune", "01.mp3\n02.mp3\n03.mp3", "audible · https://example.com/dune"),
                listOf("title", "chapters", "duration", "location", "files", "identified_by").map { k -> details.single { it.key == k }.value })
            assertEquals("Resume at 1:10", BookText.playLabel(library.marks.progressOnce(dune), app.texts))
            // A position half a second short of the 30-minute end gives "Play", not a resume
            // label.
            assertEquals("Play", BookText.playLabel(1_799_500, 1_800_000, app.texts))

            // Stops, folded to the number the settings show.
            for (i in 1..4) library.marks.addStop(StopEntity(0, dune, 650_000L + i, 1, 10L + i, app.deviceId, settled = i == 1))
            val stops = library.marks.stops(dune).first()
            // With four stops and the stopsShown pref, the folded list shows 3.
            assertEquals(3, RowFold.shown(stops.size, app.settings.prefs.stopsShown, expanded = false))
            val stop = stops.first { it.settled }
            // 650,001 ms is shown as 10:50, and chapter index 1 is titled "Middle".
            assertEquals("10:50 · Middle", BookText.stopTitle(stop, chapters[stop.chapterIndex].title))
            assertEquals("today · settled · on ${app.deviceName}", BookText.stopDetail(stop, "today", mapOf(app.deviceId to app.deviceName), app.texts))

            // The queue question, from the queue the settings hold.
            app.settings.updatePrefs { it.copy(bookQueue = listOf(emma)) }
            val queue = app.settings.prefs.bookQueue
            val keys = setOf(dune, emma)
            // The question takes the book's place in the queue and the count of waiting books
            // among the known keys.
            fun ask(title: String, key: String) = QueueText.ask(title, BookQueue.place(queue, key, keys), BookQueue.waiting(queue, keys), false, app.texts)
            // Dune is not queued and one book waits, so the text asks to play after it.
            assertEquals("Dune will play after the book waiting in the queue.", ask("Dune", dune).text)
            // Emma is already queued, so the action offers removal.
            assertEquals("Remove from queue", ask("Emma", emma).label)
        }
    }
}
