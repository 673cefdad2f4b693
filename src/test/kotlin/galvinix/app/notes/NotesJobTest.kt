/*
 * Walks the notes feature through one root on a clock set by hand. An editor-side NoteSave and
 * NoteUndo pair comes first, then saving and renaming a book note in the repository, note cards
 * and search matches, the cross-library "My notes" rows, locating a note's book, delete with
 * restore, and a plain-text export. The second test pins NoteUndo's grouping with a small burst
 * window and a two-step limit. It traces each keep call to the steps that undo then returns.
 */
package galvinix.app.notes

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import java.io.File
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NotesJobTest {

    @Test
    fun `notes are written with autosave and undo, listed, searched, found, deleted, restored and exported`(@TempDir dir: File) = runBlocking {
        // A fixed instant, so the card and export dates formatted in UTC below are the same on
        // every machine.
        var now = 1_700_000_000_000L
        Galvinix(File(dir, "data")) { now }.use { app ->
            val (dune, emma) = MadeBooks.store(app, File(dir, "books"))
            val repo = app.repository
            val book = app.libraries.active.value.books.bookOnce(dune)!!.book
            val authors = book.authorList.joinToString(", ")

            // The editor: one undo step per burst of typing; the save comes due once typing rests.
            val save = NoteSave()
            val undo = NoteUndo()
            // Three changes 400 ms apart; undo afterwards returns the state kept first, empty
            // title and text.
            for (before in listOf("", "Paul", "Paul meets")) {
                undo.keep(NoteUndo.TEXT, "", before, now)
                save.changed(now)
                now += 400
            }
            // 400 ms after the last change the save is not due yet; after WAIT_MS more it is.
            assertFalse(save.due(now))
            now += NoteSave.WAIT_MS
            assertTrue(save.due(now))
            assertEquals("" to "", undo.undo())
            // saveBookNote returns the stored note, whose uid is used for the rename, search and
            // delete below.
            var note = repo.saveBookNote(BookNote("", dune, book.title, authors, "", "Paul meets the Fremen", 0, 0, app.deviceId), now)
            now += 60_000
            // A copy with the same uid, saved a minute later, replaces the title.
            note = repo.saveBookNote(note.copy(title = "Arrakis"), now)
            // A note on the other book, one millisecond later, for the cross-library search.
            repo.saveBookNote(BookNote("", emma, "Emma", "Jane Austen", "", "Matchmaking\nin Highbury", 0, 0, app.deviceId), now + 1)

            val notes = repo.bookNotes(dune).first()
            // Only dune's note is listed, with the new title, the save date formatted for English
            // in UTC, and the text.
            assertEquals(listOf(NoteCard(note.uid, "Arrakis", false, "Nov 14, 2023", "Paul meets the Fremen")), BookNotes.cards(notes, app.texts, Locale.ENGLISH, ZoneOffset.UTC))
            // The lower-case term finds "Fremen", so matching ignores case.
            assertEquals("Paul meets the Fremen", BookNotes.match(notes, listOf("fremen"))!!.snippet)

            // "My notes" across the libraries, and each note's book.
            val titles = AllNotes.titles(app.libraries.known.value.map { l -> l.books.books().first().associate { it.bookKey to it.title } })
            // Only the note containing "highbury" remains; its card title comes out as
            // "Matchmaking", the text's first line, since the note's own title is empty.
            val rows = AllNotes.rows(repo.allBookNotes().first(), "highbury", titles, app.texts, Locale.ENGLISH, ZoneOffset.UTC)
            assertEquals(listOf(Triple("Emma", true, "Matchmaking")), rows.map { Triple(it.book, it.inLibrary, it.card.title) })
            assertEquals(NoteBook.Place.HERE, NoteBook.find(app.libraries, dune, "Dune", app.texts).place)
            // A key that no library holds gives the unavailable line built from the stored title.
            assertEquals("Old (book unavailable)", NoteBook.find(app.libraries, "gone", "Old", app.texts).line)

            // Deleted, then put back by undo.
            repo.restoreBookNote(repo.deleteBookNote(note.uid, now)!!.also { assertNull(repo.bookNoteOnce(note.uid)) }, now + 5)
            assertEquals("Arrakis", repo.bookNoteOnce(note.uid)!!.title)

            // Exported to a text file.
            val file = File(dir, NotesFile.name(book.title, app.texts.text("my_notes_all")))
            file.writeText(NotesFile.text(book.title, authors, repo.bookNotes(dune).first(), Locale.ENGLISH, ZoneOffset.UTC))
            assertEquals("Dune — My notes.txt", file.name)
            // Layout: title, authors, a blank line, then for each note its title, date, text and a
            // blank line.
            assertEquals("Dune\nFrank Herbert\n\nArrakis\nNov 14, 2023\nPaul meets the Fremen\n\n", file.readText())
        }
    }

    @Test
    fun `undo keeps one step per burst of typing in one field, and only the newest steps`() {
        // Keeps within 1_000 ms of each other in one field merge into one step, and at most 2
        // steps are held.
        val undo = NoteUndo(burstMs = 1_000, maxSteps = 2)
        undo.keep(NoteUndo.TEXT, "", "", 0)
        undo.keep(NoteUndo.TEXT, "", "a", 900) // the same burst
        undo.keep(NoteUndo.TITLE, "", "ab", 1_000) // another field
        // 2_500 − 1_000 = 1_500 ms is past the burst, so a third step opens and maxSteps = 2 drops
        // the first.
        undo.keep(NoteUndo.TITLE, "T", "ab", 2_500) // a pause: the first step falls out
        // Undo returns the state kept by the newest step.
        assertEquals("T" to "ab", undo.undo())
        undo.keep(NoteUndo.TITLE, "U", "ab", 2_600) // after an undo, always a new step
        assertEquals("U" to "ab", undo.undo())
        // The title step from 1_000 ms is all that remains; after it the history is empty.
        assertEquals("" to "ab", undo.undo())
        assertNull(undo.undo())
    }
}
