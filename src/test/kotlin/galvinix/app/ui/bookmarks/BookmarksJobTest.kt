/*
 * Tests the bookmark flow from the player button through to the bookmarks tab and search. A root
 * with a hand-moved clock plays books; each listen moves the clock and ticks the controller, so
 * the player's position follows the clock. bookmarkHere stores a bookmark at that place unless
 * BookmarkRule finds one too close. The stored marks are then shown through BookmarkView and
 * LibraryBookmarks, searched, and played from. A second test checks where BookmarkSearch places
 * its marks once case and accents are folded.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.data.BookmarkEntity
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.ui.player.BookmarkRule
import java.io.File
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BookmarksJobTest {
    /**
     * The root reads this clock, and listen moves it forward.
     */
    private var now = 1_700_000_000_000L

    /** The player's bookmark button: its place, unless a bookmark already sits there. */
    private suspend fun bookmarkHere(app: Galvinix): Long? = app.onMain {
        val state = app.controller.state.value
        val marks = app.libraries.byId(state.library)!!.marks
        val at = app.controller.positionMs()
        // The check runs against this book's stored positions only.
        if (BookmarkRule.isDuplicate(marks.bookmarksOnce(state.bookKey!!).map { it.positionMs }, at)) null
        else marks.addBookmark(BookmarkEntity(bookKey = state.bookKey, positionMs = at, note = null, at = app.clock(), deviceId = app.deviceId))
    }

    private suspend fun play(app: Galvinix, ref: BookRef, atMs: Long? = null) {
        app.onMain { app.controller.load(ref, autoPlay = true, startAtMs = atMs) }
        // This waits until the state shows the new book playing, so listening time counts from
        // here.
        withTimeout(5_000) { app.controller.state.first { it.bookKey == ref.key && it.isPlaying } }
    }

    private suspend fun listen(app: Galvinix, ms: Long) = app.onMain { now += ms; app.controller.tick() }

    @Test
    fun `bookmarks are added at the player's place, noted, listed, searched and played from`(@TempDir dir: File) = runBlocking {
        Galvinix(File(dir, "data")) { now }.use { app ->
            val (dune, emma) = MadeBooks.store(app, File(dir, "books"))
            val marks = app.libraries.active.value.marks
            play(app, BookRef(LibraryId.LOCAL, dune))
            listen(app, 65_000)
            // Dune starts at 0, so after 65,000 ms the bookmark sits at 1:05.
            val first = bookmarkHere(app)!!
            listen(app, 500)
            assertNull(bookmarkHere(app), "within a second of another")
            // 65,500 + 1,200,000 = 1,265,500 ms, shown as 21:05.
            listen(app, 1_200_000)
            val second = bookmarkHere(app)!!
            // The note is trimmed, and an all-blank note is stored as no note.
            marks.setBookmarkNote(first, "  The spice must flow  ", now)
            marks.setBookmarkNote(second, "   ", now)
            play(app, BookRef(LibraryId.LOCAL, emma))
            listen(app, 3_000)
            bookmarkHere(app)!!
            listen(app, 6_000)
            // Emma's second bookmark, at 9,000 ms, is deleted, so it counts nowhere below.
            marks.deleteBookmark(bookmarkHere(app)!!, now)

            val book = app.libraries.active.value.books.bookOnce(dune)!!
            val names = mapOf(app.deviceId to app.deviceName)
            val rows = BookmarkView.rowsOf(book, marks.bookmarksOnce(dune), names, app.texts, Locale.ENGLISH, ZoneOffset.UTC)
            assertEquals(listOf("1:05 · Opening" to "The spice must flow", "21:05 · Ending" to null), rows.map { it.place to it.note })

            suspend fun tab(query: String, byDate: Boolean) = LibraryBookmarks.of(
                app.libraries.active.value, flowOf(LibraryBookmarks.Asked(query, byDate, names)), app.texts, { Locale.ENGLISH }, zone = ZoneOffset.UTC,
            ).first()
            val byBook = tab("", app.settings.prefs.bookmarksByDate)
            // Three bookmarks remain: two in Dune and one in Emma.
            assertEquals("3 bookmarks in 2 books", byBook.view.summary)
            assertEquals(listOf("Emma" to "Jane Austen · 1 bookmark", "Dune" to "Frank Herbert · 2 bookmarks"), byBook.view.groups.map { it.title to it.subtitle })
            // By date, the newest comes first: Emma's at 3,000, then Dune's second, then its
            // first.
            assertEquals(listOf(3_000L, 1_265_500L, 65_000L), tab("", byDate = true).view.flat.map { it.positionMs })
            // Both words must match: "spice" is found in the note and "herbert" in the author.
            val found = tab("SPICE herbert", byDate = false)
            val hit = found.view.groups.single().rows.single()
            // 4–9 covers "spice" in the trimmed note. The clock sits just past 1,700,000,000,000
            // ms, which in UTC falls on Nov 14, 2023.
            assertEquals(listOf(Mark(4, 9)) to "Nov 14, 2023 · ${app.deviceName}", hit.noteMarks to hit.detail)

            // play gives the hit's book ref, and the start lands on its stored 65,000 ms.
            play(app, found.play(hit)!!, hit.positionMs)
            assertEquals(65_000L, app.controller.state.value.positionMs)
        }
    }

    @Test
    fun `search marks fall on the original text, however it folds`() {
        // Mark offsets index the original text: "STRASSE" matches "Straße" at 4–10, and "aero"
        // matches "Ærø" at 16–19.
        assertEquals(listOf(Mark(4, 10), Mark(16, 19)), BookmarkSearch.find("STRASSE aero", "Die Straße nach Ærø"))
        // The overlapping matches for "bro" and "brook" become one mark, 0–5.
        assertEquals(listOf(Mark(0, 5)), BookmarkSearch.find("bro brook", "Brooklyn bridge"))
        // Every occurrence of a word is marked, not only the first.
        assertEquals(listOf(Mark(0, 1), Mark(2, 3)), BookmarkSearch.find("a", "a a"))
        // If any word is missing, there are no marks at all: the result is null.
        assertNull(BookmarkSearch.find("brook zzz", "Brooklyn"))
    }
}
