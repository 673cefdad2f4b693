/*
 * Drives one app root through cast sessions on a clock moved by hand. A local book starts playing
 * and is handed to the speaker with its position and a scaled volume. It then comes back paused,
 * with the position moved on and the speaker's own level restored. During a session, a book from a
 * library whose canCast is false is refused with CannotPlayBook on cast.messages, and the engine
 * stays the handover's current player. A session ended with byUser = false reports Lost with the
 * device name.
 */
package galvinix.app.cast

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.library.BookRef
import galvinix.app.library.Library
import galvinix.app.library.LibraryId
import java.io.File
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
        // The root reads time through this lambda, so moving it by hand fixes the positions: 1_000
        // before the cast plus 500 during it give the 1_500 read after.
        var now = 1_000_000L
        Galvinix(File(dir, "data")) { now }.use { app ->
            app.start()
            val (key) = MadeBooks.store(app, File(dir, "books"), listOf(MadeBooks.Book("Book", listOf("Ann"), seconds = listOf(4.0))), wav = true)
            val friend = LibraryId("friend")
            // Delegates everything to the local library except its id and canCast = false, so the
            // same book key can be loaded through it and must be refused while casting.
            app.libraries.add(object : Library by app.local { override val id = friend; override val canCast = false })
            val mine = BookRef(LibraryId.LOCAL, key)
            // Suspends until a state emission makes check true on main, failing after 5 s, then
            // asserts it again under the label what.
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
                // 0.8 × 50 % = 0.4: while casting, the program's volume percent scales the
                // speaker's own level.
                assertEquals(0.4, app.speaker.level, 1e-9)
            }
            now += 500
            app.endCast()
            // Ending the session hands control back to the engine, which must be paused rather
            // than resume.
            until("back paused") { app.handover.current === app.engine && !app.controller.state.value.isPlaying }
            app.onMain {
                assertEquals(1_500L, app.controller.positionMs())
                assertEquals(0.8, app.speaker.level, 1e-9)
                assertEquals(null, app.cast.state.value.deviceName)
            }

            // A book of a followed library loaded during a session ends it.
            app.startCast("Kitchen")
            // UNDISPATCHED starts collecting at once, so the message sent during the load below
            // cannot be missed.
            val refused = async(start = CoroutineStart.UNDISPATCHED) { app.cast.messages.first() }
            app.onMain { app.controller.load(BookRef(friend, key)) }
            assertEquals(CastMessage.CannotPlayBook, withTimeout(5_000) { refused.await() })
            // After the refusal the engine is current again, so the session is over.
            assertSame(app.engine, app.onMain { app.handover.current })

            // The speaker paused on its own is heard; a session lost is told.
            app.onMain { app.controller.load(mine, autoPlay = true) }
            until("mine playing") { app.controller.state.value.library.isLocal && app.controller.state.value.isPlaying }
            app.startCast("Kitchen")
            // A pause made on the speaker side must show up in the controller's state.
            app.onMain { app.speaker.pause() }
            until("paused by the speaker") { !app.controller.state.value.isPlaying }
            // Subscribed before endCast for the same reason as refused above.
            val lost = async(start = CoroutineStart.UNDISPATCHED) { app.cast.messages.first() }
            app.endCast(byUser = false)
            assertEquals(CastMessage.Lost("Kitchen"), withTimeout(5_000) { lost.await() })
            // After a lost session the engine does not start playing on its own.
            assertFalse(app.onMain { app.engine.isPlaying })
        }
    }

}
