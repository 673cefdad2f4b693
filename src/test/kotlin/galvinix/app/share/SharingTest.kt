/*
 * Integration tests of library sharing between roots in separate data folders under one temp dir,
 * talking over loopback. A sharer root shares on the loopback address, starts, and exposes host,
 * port and a pairing code. A follower root, on a clock moved by hand, adds it as a RemoteLibrary
 * with that code and reads books, covers and audio through it. The tests cover following and
 * playing, restoring a followed library across restarts, new codes, renames and forgetting. They
 * also cover holding playback while the sharer is gone, moving old remote progress, pairing
 * lockout and a pinned certificate, and audio requests for missing files or with wrong tokens.
 * Results arrive asynchronously, so waits poll with a 30 s limit.
 */
package galvinix.app.share

import androidx.room.useWriterConnection
import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerNotice
import java.io.File
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Sharing and following between two roots (two data folders) on this computer's loopback. */
class SharingTest {
    @TempDir lateinit var dir: File

    /** The follower's clock, moved by hand. */
    @Volatile private var now = 1_000_000L

    private val cover = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

    /** The shared book, with a cover folder image. */
    private val book = MadeBooks.Book("Book", listOf("Ann Author"), cover = cover)

    /** A root over [name] that shares on loopback. */
    private fun sharer(name: String = "sharer") = Galvinix(File(dir, name)).also {
        it.settings.setString("shareAddress", InetAddress.getLoopbackAddress().hostAddress)
    }

    private suspend fun share(app: Galvinix): ShareAddress {
        assertTrue(app.sharing.start(bindAll = false))
        val state = app.sharing.state.value
        // The port is read back from state, so it is whatever the sharer bound.
        return ShareAddress(state.host, state.port)
    }

    /**
     * Every follower uses the "follower" folder, so a second call reopens what the first one
     * stored.
     */
    private fun follower() = Galvinix(File(dir, "follower")) { now }.apply { start() }

    private suspend fun follow(follower: Galvinix, at: ShareAddress, sharer: Galvinix): RemoteLibrary {
        // The follower's session must be up before the library is added.
        follower.session.awaitStart()
        return follower.remote.add(at.host, at.port, sharer.shareStore.access().code, "follower")
    }

    /**
     * Polls every 50 ms on the calling thread and fails with "no <what>" after 30 s; inside
     * runBlocking this blocks the test's thread.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            Thread.sleep(50)
        }
    }

    private suspend fun play(app: Galvinix, library: RemoteLibrary, key: String) {
        app.onMain { app.controller.load(BookRef(library.id, key), autoPlay = true) }
        until("playing") { app.controller.state.value.isPlaying }
    }

    @Test
    fun `a shared library is followed with its code, shows its books and cover, and plays over the share`() = runBlocking<Unit> {
        sharer().use { sharer ->
            val (key) = MadeBooks.store(sharer, File(dir, "books"), listOf(book))
            sharer.start()
            val at = share(sharer)
            follower().use { follower ->
                val library = follow(follower, at, sharer)
                assertEquals(listOf("Book"), library.books.books().first().map { it.title })
                // The cover arrives after the book list, so it is polled; runBlocking reads the
                // flow from inside the polling lambda.
                until("cover") { runBlocking { library.books.books().first() }.single().coverUri != null }
                assertArrayEquals(cover, File(URI(library.books.books().first().single().coverUri!!)).readBytes())

                play(follower, library, key)
                now += 30_000
                // The controller is ticked after the clock moved 30 s, then paused; the saved
                // progress must reach 30_000 ms.
                follower.onMain { follower.controller.tick(); follower.controller.pause() }
                // No notice: nothing about reachability was reported during playback over the
                // share.
                assertNull(follower.controller.state.value.notice)
                until("progress") { runBlocking { follower.repository.progressOnce(key) }?.positionMs == 30_000L }
            }
        }
    }

    @Test
    fun `a followed library is restored, asks for a new code, follows a rename and is forgotten`() = runBlocking<Unit> {
        sharer().use { sharer ->
            MadeBooks.store(sharer, File(dir, "books"), listOf(book))
            sharer.start()
            val at = share(sharer)
            // This first follower root closes right after following; only the id is kept.
            val id = follower().use { follow(it, at, sharer).id }
            follower().use { follower ->
                follower.session.awaitStart()
                // A new root over the same folder restores the followed library by id.
                val library = follower.remote.byId(id)!!
                assertEquals(listOf("Book"), library.books.books().first().map { it.title })

                // A new code makes the follower's pairing stale, shown as NEEDS_CODE both on the
                // library and in its row.
                sharer.sharing.newCode()
                until("needs code") { library.reach.value == Reach.NEEDS_CODE }
                assertEquals(Away.NEEDS_CODE, follower.libraryRows().single { it.id == id }.reach)
                // Entering the current code makes the library reachable again.
                follower.remote.enterCode(id, sharer.shareStore.access().code, "follower")
                until("reach") { library.reach.value == Reach.REACHABLE }

                sharer.sharing.rename("Attic")
                until("rename") { library.name.value == "Attic" }

                // Forgetting removes the library from the list, from the remote database and from
                // the token store.
                follower.session.forget(id.value)
                assertNull(follower.libraries.byId(id))
                assertTrue(follower.remoteDatabase.remoteDao().libraries().isEmpty())
                assertEquals("", follower.tokens.token(id.value))
            }
        }
    }

    @Test
    fun `playback is held while the sharer is away and goes on once it is back`() = runBlocking<Unit> {
        val first = sharer()
        val (key) = MadeBooks.store(first, File(dir, "books"), listOf(book))
        first.start()
        val at = share(first)
        follower().use { follower ->
            val library = follow(follower, at, first)
            play(follower, library, key)
            // The sharer closes while the book plays; the follower must pause and show
            // LIBRARY_UNREACHABLE.
            first.close()
            until("hold") { follower.controller.state.value.notice == PlayerNotice.LIBRARY_UNREACHABLE }
            assertTrue(!follower.controller.state.value.isPlaying)

            // The share comes back by itself with the program: same switch, code, tokens and certificate.
            sharer().use { again ->
                again.start()
                // The same RemoteLibrary object sees the share reachable again without being added
                // anew.
                until("reach") { library.reach.value == Reach.REACHABLE }
                // The port is kept across the restart, so the follower's stored address still
                // works.
                assertEquals(at.port, again.sharing.state.value.port)
                // playPause resumes the held book.
                follower.onMain { follower.controller.playPause() }
                until("playing again") { follower.controller.state.value.isPlaying }
            }
        }
    }

    @Test
    fun `the old marks of followed libraries move into the main store once`() = runBlocking<Unit> {
        Galvinix(File(dir, "app")).use { app ->
            app.remoteDatabase.useWriterConnection { c ->
                c.usePrepared("INSERT INTO remote_progress (library, bookKey, positionMs, updatedAt, finished, speedAt, equalizerAt) VALUES ('lib', 'k', 5000, 10, 0, 0, 0)") { it.step() }
            }
            app.start()
            app.session.awaitStart()
            // Starting moves the row into the main progress store and empties the remote table.
            assertEquals(5000L, app.repository.progressOnce("k")?.positionMs)
            assertTrue(app.remoteDatabase.remoteDao().allProgressOnce().isEmpty())
        }
    }

    @Test
    fun `pairing refuses wrong codes, locks after five, and a pinned listener refuses another certificate`() = runBlocking<Unit> {
        sharer().use { sharer ->
            sharer.start()
            val at = share(sharer)
            val code = sharer.shareStore.access().code
            val client = ShareClient()
            val paired = client.pair(at.host, at.port, code, "x")
            // The code plus one, wrapped to six digits, is always wrong: 999999 becomes 000000.
            val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
            // Four wrong codes are refused as wrong; the fifth locks pairing.
            repeat(4) { assertThrows<ShareFailure.WrongCode> { client.pair(at.host, at.port, wrong, "x") } }
            assertThrows<ShareFailure.Locked> { client.pair(at.host, at.port, wrong, "x") }
            // Once locked, even the right code is refused.
            assertThrows<ShareFailure.Locked> { client.pair(at.host, at.port, code, "x") }

            sharer("other").use { other ->
                other.start()
                val elsewhere = share(other)
                // The paired credentials sent to another sharer's port are refused, because its
                // certificate is not the pinned one.
                assertThrows<ShareFailure.NotTheLibrary> { client.info(paired.copy(port = elsewhere.port)) }
            }
        }
    }

    @Test
    fun `audio asked for a missing file is not found, with a wrong token refused`() = runBlocking<Unit> {
        sharer().use { sharer ->
            val (key) = MadeBooks.store(sharer, File(dir, "books"), listOf(book))
            sharer.start()
            val at = share(sharer)
            val client = ShareClient()
            val paired = client.pair(at.host, at.port, sharer.shareStore.access().code, "x")

            // Asking for file 3, which the book lacks, gets a 404 reply rather than an exception.
            client.audio(paired, key, 3, null).use { assertEquals(404, it.status) }
            // A token the sharer never issued throws NeedsCode instead of returning a status.
            assertThrows<ShareFailure.NeedsCode> { client.audio(paired.copy(token = "nope"), key, 0, null) }
        }
    }
}
