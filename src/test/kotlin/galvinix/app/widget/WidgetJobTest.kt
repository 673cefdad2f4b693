/*
 * Tests the widget's data and commands against a root with a hand-moved clock.
 * WidgetBooks.lastPlayed picks the most recently played progress and loads its book through a
 * LastLoaded cache. Taps go through WidgetCommands.run to the root's controller, and
 * WidgetBooks.ofState reads the card back from controller state. A second test maps sample sizes
 * for each widget kind to shapes.
 */
package galvinix.app.widget

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.data.BookWithFiles
import galvinix.app.data.ProgressEntity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WidgetJobTest {

    @Test
    fun `the widget shows the last played book and its taps drive the root's player`(@TempDir dir: File) = runBlocking {
        var now = 1_700_000_000_000L
        Galvinix(File(dir, "data")) { now }.use { app ->
            val (dune, emma) = MadeBooks.store(app, File(dir, "books"))
            val library = app.libraries.active.value
            library.marks.saveProgress(ProgressEntity(emma, 5_000, now - 9_000, lastPlayedAt = now - 9_000))
            // Dune was played 8 s after Emma, so it is the card's book, at 650,000 ms in chapter 2
            // of 3 at speed 1.5.
            library.marks.saveProgress(ProgressEntity(dune, 650_000, now - 1_000, speed = 1.5f, lastPlayedAt = now - 1_000))

            // The cache loads a book through the library only when asked for it.
            val books = LastLoaded<String, BookWithFiles> { library.books.bookOnce(it) }
            val card = WidgetBooks.lastPlayed(library.marks.allProgress().first(), app.settings.prefs.defaultSpeed, library.id) { books.get(it) }!!
            assertEquals(listOf("Dune", "Frank Herbert", "2/3 Middle", "1.5"), card.line())
            // Repeated lookups of one key return the same instance.
            assertSame(books.get(dune), books.get(dune))

            suspend fun tap(command: WidgetCommand) = app.onMain { WidgetCommands.run(app.controller, command, card.ref) }
            tap(WidgetCommand.NEXT_CHAPTER) // loads the shown book first
            // From Middle, the next chapter is Ending, 3/3.
            assertEquals(listOf("Dune", "Frank Herbert", "3/3 Ending", "1.5"), WidgetBooks.ofState(app.controller.state.value)!!.line())
            tap(WidgetCommand.PLAY)
            now += 4_000
            tap(WidgetCommand.SKIP_BACK)
            tap(WidgetCommand.PAUSE)
            val state = app.controller.state.value
            assertEquals(false, state.isPlaying)
            // Chapter 3 starts at 1,200,000. Four seconds at 1.5× adds 6,000 ms, and skipping back
            // 30 s lands at 1,176,000.
            assertEquals(1_200_000L + 6_000 - 30_000, state.positionMs)
            // That position lies before 1,200,000, so the card shows chapter 2 again.
            assertEquals("2/3 Middle", WidgetBooks.ofState(state)!!.line()[2])
        }
    }

    @Test
    fun `each widget kind takes its shape from its size`() {
        // Each kind gets three sample sizes as width to height.
        val shapes = mapOf(
            WidgetKind.COVER to listOf(200f to 100f, 100f to 200f, 120f to 120f),
            WidgetKind.STRIP to listOf(600f to 100f, 600f to 160f, 300f to 100f),
            WidgetKind.PLAYER to listOf(700f to 250f, 600f to 300f, 500f to 200f),
            WidgetKind.LARGE to listOf(700f to 300f, 450f to 500f, 600f to 400f),
        ).mapValues { (kind, sizes) -> sizes.map { (w, h) -> WidgetShapes.of(kind, w, h) } }
        val wideTallPhone = listOf(WidgetShape.WIDE, WidgetShape.TALL, WidgetShape.PHONE)
        // For every kind, the three sizes map to WIDE, TALL and PHONE, in that order.
        assertEquals(WidgetKind.entries.associateWith { wideTallPhone }, shapes)
    }

    /**
     * The card's fields as compared in the assertions, with the chapter shown as number/count and
     * title.
     */
    private fun WidgetBook.line() = listOf(title, author, "$chapterNumber/$chapterCount $chapterTitle", speed.toString())
}
