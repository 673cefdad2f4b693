/*
 * Checks that the library list is built from a root's stored data. Stored books, progress, read
 * marks, ratings, own ratings and notes are read from their flows and fed to LibraryRows.of.
 * LibraryRows.sections then groups and filters the rows by query and view, and RowText and
 * RowBadge format a single row. The layout and top-row icon checks read their inputs from settings
 * strings, write one back, and parse it again. A second test checks LibraryFilter's word matching
 * on folded text.
 */
package galvinix.app.ui.library

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.MadeBooks.Book
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.notes.BookNote
import galvinix.app.ui.DeviceClass
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LibraryListJobTest {

    @Test
    fun `the library list comes from the root's books, marks, ratings, stars, notes and settings`(@TempDir dir: File) = runBlocking {
        Galvinix(File(dir, "data")).use { app ->
            val (dune, emma, quiet) = MadeBooks.store(app, File(dir, "books"), listOf(MadeBooks.DUNE, MadeBooks.EMMA, Book("quiet", emptyList())))
            val library = app.libraries.active.value
            // A lastPlayedAt puts Dune in the RECENT section; the other two fall under ALL.
            library.marks.saveProgress(ProgressEntity(dune, 900_000, 5, lastPlayedAt = 5))
            library.marks.setOwnRating(emma, 4, 7)
            // The stored 4.26 is shown as "4.3", beside Emma's own rating of 4 marked as
            // "(yours)".
            app.repository.saveRating(RatingEntity(emma, 4.26, 1200, "audible", null, "Emma", "Jane Austen", 8))
            // Only this note contains "quantum", so the search below finds the book through it.
            app.repository.saveBookNote(BookNote("", quiet, "quiet", "", "", "A note on quantum things", 0, 0, app.deviceId), 9)

            val notes = app.repository.allBookNotes().first().groupBy { it.bookKey }
            val rows = LibraryRows.of(
                library.books.books().first(), library.marks.allProgress().first(), library.marks.readMarks().first(),
                library.books.ratings().first(), library.marks.ownRatings().first(), notes,
            )
            // The notes passed here let a query match note text and fill the row's note line.
            fun sections(query: String, view: LibraryView) = LibraryRows.sections(rows, query, view, false, 3, false, notes, app.texts)
            assertEquals(listOf(SectionKind.RECENT to listOf(dune), SectionKind.ALL to listOf(emma, quiet)),
                sections("", LibraryView.TITLE).map { s -> s.kind to s.rows.map { it.book.bookKey } })
            // The author view gives three sections, and only Emma's is labelled with an author.
            assertEquals(listOf(null, "Jane Austen", null), sections("", LibraryView.AUTHOR).map { it.label })
            val hit = sections("QUANTUM", LibraryView.TITLE).single().rows.single()
            assertEquals(quiet to "My notes: A note on quantum things", hit.book.bookKey to hit.noteLine)
            assertEquals("30 min · 4.3 · 4 ★ (yours) · 3 files", RowText.meta(rows[1], app.texts))
            // 900,000 ms of a 30-minute book is 50%.
            assertEquals("30 min · 3 files · 50%", RowText.meta(rows[0], app.texts))
            assertNull(RowBadge.of(rows[0].book))

            app.settings.setString("wideLayout", "CARDS")
            // Nine columns are asked for; the resolved layout below has 6.
            app.settings["cardColumns"] = JsonPrimitive(9)
            val layout = LibraryLayout.resolve(
                DeviceClass.isTablet(800), landscape = true, PortraitLayout.parse(app.settings.string("narrowLayout")),
                LandscapeLayout.parse(app.settings.string("wideLayout")), cardColumns = app.settings.string("cardColumns")!!.toInt(),
            )
            assertEquals(LibraryLayout(ItemStyle.CARDS, columns = 6, twoColumnBook = true), layout)
            // With room for four icons, CAST is turned off, and the result is written back as a
            // settings string.
            val icons = TopRowIcons.flip(TopRowIcons.parse(app.settings.string("topRowIcons")), TopRowIcons.DEFAULT, 4, TopRowIcon.CAST, on = false)
            app.settings.setString("topRowIcons", TopRowIcons.format(icons))
            assertEquals(TopRowIcon.entries - TopRowIcon.CAST, TopRowIcons.shown(TopRowIcons.parse(app.settings.string("topRowIcons")), TopRowIcons.DEFAULT, 4))
            // An icon hidden for room stays wanted: turning another off brings it back.
            val fewer = TopRowIcons.flip(TopRowIcons.DEFAULT, TopRowIcons.DEFAULT, 3, TopRowIcon.NOTES, on = false)
            assertEquals(TopRowIcon.entries - TopRowIcon.NOTES, TopRowIcons.shown(fewer, TopRowIcons.DEFAULT, 3))
        }
    }

    @Test
    fun `search folds accents and letters and wants every word`() {
        val book = MadeBooks.entity("k", "Łódź Nights", listOf("Zoë Brontë"))
        // The match ignores case and outer spaces, and folds Ł, ó and ë to plain letters.
        assertTrue(LibraryFilter.matches(book, "  LODZ bronte "))
        // "lodz" matches, but "quantum" does not, so the whole query fails.
        assertFalse(LibraryFilter.matches(book, "lodz quantum"))
    }
}
