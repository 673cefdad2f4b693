package galvinix.app.cast

import galvinix.app.Galvinix
import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookKey
import galvinix.app.data.BookWithFiles
import galvinix.app.library.BookRef
import galvinix.app.library.Library
import galvinix.app.library.LibraryId
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CastTest {

    @Test
    fun `a playing book goes to the speaker and back, a followed library's book is refused, a lost session says so`(@TempDir dir: File) = runBlocking {
        var now = 1_000_000L
        Galvinix(File(dir, "data")) { now }.use { app ->
            app.start()
            val key = book(app, File(dir, "Book/01.wav"))
            val friend = LibraryId("friend")
            app.libraries.add(object : Library by app.local { override val id = friend; override val canCast = false })
            val mine = BookRef(LibraryId.LOCAL, key)
            suspend fun until(what: String, check: () -> Boolean) =
                withTimeout(5_000) { app.controller.state.first { app.onMain(check) } }.also { assertTrue(app.onMain(check), what) }

            // The speaker's own level is 0.8; the program plays at half.
            app.onMain { app.speaker.set(0.8); app.controller.setVolumePercent(50); app.controller.load(mine, autoPlay = true) }
            until("playing") { app.controller.state.value.isPlaying }
            now += 1_000
            app.startCast("Kitchen")
            app.onMain {
                assertTrue(app.speaker.playWhenReady)
                assertEquals(1_000L, app.speaker.positionMs)
                assertEquals(0.4, app.speaker.level, 1e-9)
            }
            now += 500
            app.endCast()
            until("back paused") { app.handover.current === app.engine && !app.controller.state.value.isPlaying }
            app.onMain {
                assertEquals(1_500L, app.controller.positionMs())
                assertEquals(0.8, app.speaker.level, 1e-9)
                assertEquals(null, app.cast.state.value.deviceName)
            }

            // A book of a followed library loaded during a session ends it.
            app.startCast("Kitchen")
            val refused = async(start = CoroutineStart.UNDISPATCHED) { app.cast.messages.first() }
            app.onMain { app.controller.load(BookRef(friend, key)) }
            assertEquals(CastMessage.CannotPlayBook, withTimeout(5_000) { refused.await() })
            assertSame(app.engine, app.onMain { app.handover.current })

            // The speaker paused on its own is heard; a session lost is told.
            app.onMain { app.controller.load(mine, autoPlay = true) }
            until("mine playing") { app.controller.state.value.library.isLocal && app.controller.state.value.isPlaying }
            app.startCast("Kitchen")
            app.onMain { app.speaker.pause() }
            until("paused by the speaker") { !app.controller.state.value.isPlaying }
            val lost = async(start = CoroutineStart.UNDISPATCHED) { app.cast.messages.first() }
            app.endCast(byUser = false)
            assertEquals(CastMessage.Lost("Kitchen"), withTimeout(5_000) { lost.await() })
            assertFalse(app.onMain { app.engine.isPlaying })
        }
    }

    /** Stores a book of one silent 4 s WAV file in the local library and gives its key. */
    private suspend fun book(app: Galvinix, file: File): String {
        file.parentFile.mkdirs()
        val samples = 4 * 8_000L
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(ByteArray(samples.toInt())), AudioFormat(8_000f, 8, 1, true, false), samples),
            AudioFileFormat.Type.WAVE, file,
        )
        val key = BookKey.ofSizes(listOf(file.length()))
        val root = app.repository.addRoot(file.parentFile.parentFile.toURI().toString(), "Books")
        val book = BookEntity(
            key, root, "Book", "dir", "Book", null, "Ann", "", null, null, null, null, null, false, "LOW", null,
            4.0, 1, false, null, null, "", "[]", 0,
        )
        val entry = AudioFileEntity(key, "01.wav", file.toURI().toString(), 0, file.length(), 4.0, 0.0, "[]", "One")
        app.repository.upsertScan(root, listOf(BookWithFiles(book, listOf(entry))))
        return key
    }
}
