/*
 * Runs the app's main jobs through a Galvinix root over a temporary data folder. Each test stores
 * made-up books through MadeBooks and drives the player controller on the main thread. Time is one
 * AtomicLong that only pass moves: it advances the clock and then ticks the controller once, so
 * positions, timers and delays follow the milliseconds passed. A restart is a second root over the
 * same data folder, opened after use has closed the first, which shows what was saved.
 */
package galvinix.app

import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.playback.PlayerKeys
import galvinix.app.playback.PlayerState
import galvinix.app.share.store.RemoteLibraryEntity
import galvinix.app.ui.BuildStamp
import galvinix.app.ui.Release
import galvinix.app.ui.ResourceTexts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/** The jobs of the start (J10-J15, J31), run through the objects the root creates. */
class GalvinixTest {
    @TempDir lateinit var dir: File
    private val now = AtomicLong(1_700_000_000_000L)

    /**
     * start runs before any step, and every call opens the same data folder.
     */
    private fun root() = Galvinix(File(dir, "data"), now::get).also { it.start() }

    /** Made-up books, one file per duration in seconds given, stored through [MadeBooks]; their keys. */
    private fun Galvinix.store(vararg seconds: List<Double>) = runBlocking {
        // Books are titled "Book 0", "Book 1" and so on, with one file per duration. So
        // store(listOf(60.0, 90.0)) gives one book whose files 01.mp3 and 02.mp3 last 60 s and 90
        // s.
        MadeBooks.store(this@store, File(dir, "books"), seconds.mapIndexed { i, s -> MadeBooks.Book("Book $i", listOf("Ann Author"), seconds = s) })
    }

    /**
     * Waits for the first state that meets until, and fails the test after 5 s instead of hanging.
     */
    private fun Galvinix.state(until: (PlayerState) -> Boolean) = runBlocking { withTimeout(5_000) { controller.state.first(until) } }

    private fun Galvinix.open(key: String, play: Boolean = false) {
        runBlocking { onMain { controller.load(BookRef(LibraryId.LOCAL, key), autoPlay = play) } }
        // Returns once the state shows this book with the asked-for playing flag, so the next
        // steps start from it.
        state { it.bookKey == key && it.isPlaying == play }
    }

    /** Moves the clock on and lets the player tick, as the running program does each second. */
    private fun Galvinix.pass(ms: Long) = runBlocking {
        // The clock moves before the tick, so from a play at 0, pass(10_000) reads position
        // 10_000.
        now.addAndGet(ms)
        onMain { controller.tick() }
        controller.state.value
    }

    private fun Galvinix.player(block: galvinix.app.playback.PlayerController.() -> Unit) = runBlocking { onMain { controller.block() } }

    @Test
    fun `a book plays, seeks, skips and changes chapter, and its place is kept over a restart`() {
        val key = root().use { app ->
            val (key) = app.store(listOf(60.0, 90.0))
            app.open(key, play = true)
            assertEquals(10_000L, app.pass(10_000).positionMs)
            app.player { seek(20_000) }
            // From 20 s a skip forward lands on 50 s, so a skip here is 30 s.
            app.player { skipForward() }
            assertEquals(50_000L, app.controller.state.value.positionMs)
            // With files of 60 s and 90 s, the next chapter is the second file, so the chapter
            // index and the engine's item index both become 1.
            app.player { nextChapter() }
            assertEquals(1, app.controller.state.value.chapterIndex)
            assertEquals(1, app.engine.currentItemIndex)
            app.pass(5_000)
            app.player { pause() }
            // Quick seeks: the last one's save is the one kept.
            app.player { (0..10).forEach { seek(it * 6_500L) } }
            key
        }
        root().use { app ->
            app.open(key)
            // The last quick seek was 10 × 6_500 = 65_000, which lies in the second file (60 s to
            // 150 s).
            assertEquals(65_000L, app.controller.state.value.positionMs)
            // A file gone since the scan fails to play.
            File(dir, "books/Book 0/02.mp3").delete()
            // 65 s falls in 02.mp3, the deleted file, so the state gets an error while isPlaying
            // stays false.
            app.player { playPause() }
            assertFalse(app.state { it.error != null }.isPlaying)
        }
    }

    @Test
    fun `keys seek, turn the volume and pause, and playing again after a pause rewinds`() = root().use { app ->
        app.open(app.store(listOf(600.0)).single(), play = true)
        app.pass(60_000)
        // ArrowLeft takes 60 s back to 55 s, and ArrowDown leaves the volume at 95.
        app.player { PlayerKeys.press(this, PlayerKeys.of("ArrowLeft")!!); PlayerKeys.press(this, PlayerKeys.of("ArrowDown")!!) }
        assertEquals(55_000L, app.controller.state.value.positionMs)
        assertEquals(95, app.controller.state.value.volumePercent)
        app.player { PlayerKeys.press(this, PlayerKeys.Key.SPACE) }
        // Two minutes pass while paused, and playing again starts at 40 s, which is 15 s before
        // the paused position of 55 s.
        app.pass(120_000)
        app.player { PlayerKeys.press(this, PlayerKeys.Key.SPACE) }
        assertEquals(40_000L, app.state { it.isPlaying }.positionMs)
    }

    @Test
    fun `speed, boost and equalizer are kept for the book, the boost in the settings`() {
        val key = root().use { app ->
            val (key) = app.store(listOf(60.0))
            app.open(key)
            app.player { setSpeed(1.5f); setBoostDb(6); setBookEqualizer("voice") }
            app.player { pause() }
            assertEquals(6, app.settings.prefs.boostDb)
            key
        }
        root().use { app ->
            app.open(key)
            val state = app.controller.state.value
            // After the restart the speed is back in both the state and the engine, and the engine
            // has the boost of 6 again.
            assertEquals(1.5f, state.speed)
            assertEquals(1.5f, app.engine.speed)
            assertEquals(6, app.engine.boostDb)
            assertEquals("voice", state.equalizerChoice)
        }
    }

    @Test
    fun `the sleep timer fades and ends playback, and a shake during the fade extends it`() = root().use { app ->
        app.settings.updatePrefs { it.copy(sleepFadeSec = 30) }
        app.open(app.store(listOf(3_600.0)).single(), play = true)
        app.player { startSleepTimer(1) }
        // With a 30 s fade, the volume is below full 45 s after the timer was started with 1.
        app.pass(45_000)
        assertTrue(app.engine.volume < 1f, "fading")
        // shake returns true during the fade and restores full volume, and 60 s later playback
        // still runs.
        app.player { assertTrue(shake()) }
        assertEquals(1f, app.engine.volume)
        assertTrue(app.pass(60_000).isPlaying)
        val ended = app.pass(5 * 60_000)
        assertFalse(ended.isPlaying)
        assertEquals(null, ended.sleepRemainingMs)
    }

    @Test
    fun `after the end the queued book opens once the countdown has run`() = root().use { app ->
        val (first, queued) = app.store(listOf(10.0), listOf(20.0))
        app.settings.updatePrefs { it.copy(bookQueue = listOf(queued)) }
        app.open(first, play = true)
        // The first book lasts 10 s, so after 11 s it has ended and the queued book is offered as
        // up next.
        app.pass(11_000)
        val waiting = app.state { it.upNext != null }
        assertEquals(queued, waiting.upNext!!.ref.key)
        // Ten more seconds let the countdown run out; the queued book then plays and the queue is
        // left empty.
        app.pass(10_000)
        app.state { it.bookKey == queued && it.isPlaying }
        assertEquals(emptyList<String>(), app.settings.prefs.bookQueue)
    }

    @Test
    fun `a pause is recorded as a stop after the delay and settled later`() = root().use { app ->
        app.settings.updatePrefs { it.copy(stopDelaySec = 30, settleMin = 5) }
        val (key) = app.store(listOf(600.0))
        app.open(key, play = true)
        app.pass(40_000)
        app.player { pause() }
        // The pause came at 40 s, and 31 s exceeds the 30 s stop delay, so an unsettled stop at
        // 40_000 is recorded.
        app.pass(31_000)
        val recorded = runBlocking { withTimeout(5_000) { app.local.marks.stops(key).first { it.isNotEmpty() } } }
        assertEquals(40_000L, recorded.single().positionMs)
        assertFalse(recorded.single().settled)
        // Five minutes later, matching settleMin = 5, the same stop reads settled.
        app.pass(5 * 60_000)
        assertTrue(runBlocking { withTimeout(5_000) { app.local.marks.stops(key).first { it.single().settled } } }.single().settled)
    }

    @Test
    fun `a switched library is remembered and active again after a restart`() {
        root().use { app ->
            runBlocking {
                // The library row is written straight to the database, and restore runs before
                // switchTo("lib-1") is asked for it.
                app.remoteDatabase.remoteDao().upsertLibrary(RemoteLibraryEntity("lib-1", "Den", "127.0.0.1", 1, "ab", 0, 0))
                app.remote.restore()
                assertTrue(app.session.switchTo("lib-1"))
            }
        }
        root().use { app ->
            val active = runBlocking { app.session.awaitStart(); app.libraries.active.value }
            assertEquals("lib-1", active.id.value)
            runBlocking { app.session.forget("lib-1") }
            assertEquals(LibraryId.LOCAL, app.libraries.active.value.id)
        }
    }

    @Test
    fun `texts come in English with plural forms and fall back to English, the build is stamped`() {
        assertEquals("Keep the last backup", ResourceTexts("en").plural("backup_keep_last", 1, 1))
        assertEquals("Keep the last 3 backups", ResourceTexts("en").plural("backup_keep_last", 3, 3))
        // For "pl" and "de" the English texts come back here, with the plural form chosen by the
        // count.
        assertEquals("Keep the last 5 backups", ResourceTexts("pl").plural("backup_keep_last", 5, 5))
        assertEquals("Keep the last backup", ResourceTexts("de").plural("backup_keep_last", 1, 1))
        assertEquals(listOf("Fixes"), Release("1.0", "2026-12-01", mapOf("en" to listOf("Fixes"))).notes("pl"))
        assertNull(BuildStamp.parse("commit=\ntime=today"))
        // The root carries a build stamp, and the label joins version, time and commit with " · ".
        root().use { app -> assertEquals("${Galvinix.VERSION} · ${app.buildStamp!!.time} · ${app.buildStamp!!.commit}", BuildStamp.label(Galvinix.VERSION, app.buildStamp)) }
    }
}
