/*
 * Tests syncing between two roots on one machine. Each root has its own data folder, and all of
 * them point their syncFolder setting at one shared folder. All roots read the same mutable `now`,
 * and edits on one root reach the other only through syncNow: the writer syncs first, then the
 * reader. Further tests check the settings offer flow, how a root handles peer files whose clock
 * runs ahead, that are damaged or that use a newer format, and that SyncMerge gives the same
 * progress in either argument order.
 */
package galvinix.app.sync

import galvinix.app.Galvinix
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.StopEntity
import galvinix.app.notes.BookNote
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SyncJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * One clock shared by every root in a test; tests move it forward so later edits carry later
     * stamps than earlier ones.
     */
    private var now = 1_700_000_000_000L

    /** A root over its own data folder, syncing through the shared `sync` folder. */
    private fun root(name: String) = Galvinix(File(dir, name)) { now }.apply {
        // The folder is created before any sync, and both roots get the same path.
        settings["syncFolder"] = JsonPrimitive(File(dir, "sync").apply { mkdirs() }.path)
    }

    @Test
    fun `two computers sync progress, bookmarks, notes and stops through one folder, deletions too`() = runTest {
        root("a").use { a ->
            root("b").use { b ->
                a.repository.saveProgress(ProgressEntity("b1", 60_000, now))
                a.repository.addBookmark(BookmarkEntity(bookKey = "b1", positionMs = 30_000, note = "here", at = now))
                // An empty uid is passed in; later lookups and deletion use the uid of the
                // returned note.
                val note = a.repository.saveBookNote(BookNote("", "b1", "Book", "Ann", "Title", "Text", 0, 0, a.deviceId), now)
                a.repository.addStop(StopEntity(bookKey = "b1", positionMs = 50_000, chapterIndex = 0, at = now, deviceId = a.deviceId, settled = true))
                // A must export before b syncs, or b would find nothing to import.
                assertNull(a.syncNow()!!.error)
                now += 1_000
                // b's report lists exactly one device, whose file it just read.
                assertEquals(1, b.syncNow()!!.devices.size)
                assertEquals(60_000L, b.repository.progressOnce("b1")?.positionMs)
                assertEquals(listOf("here"), b.repository.bookmarksOnce("b1").map { it.note })
                assertEquals("Text", b.repository.bookNoteOnce(note.uid)?.text)
                assertEquals(listOf(50_000L), b.repository.stops("b1").first().map { it.positionMs })

                // This moves the clock so b's new progress and deletions are stamped later than
                // a's originals and win the merge.
                now += 1_000
                b.repository.saveProgress(ProgressEntity("b1", 90_000, now))
                // Deletions carry a time stamp, so they travel through the folder and remove a's
                // copies rather than being undone by them.
                b.repository.deleteBookmark(b.repository.bookmarksOnce("b1").single().id, now)
                b.repository.deleteBookNote(note.uid, now)
                b.repository.deleteStop(b.repository.stops("b1").first().single().id, now)
                // The order matters: b writes its changes out before a reads them.
                b.syncNow()
                a.syncNow()
                // 90,000 replaces 60,000 because b's stamp is later.
                assertEquals(90_000L, a.repository.progressOnce("b1")?.positionMs)
                assertTrue(a.repository.bookmarksOnce("b1").isEmpty())
                assertNull(a.repository.bookNoteOnce(note.uid))
                // Only the stop kept for the replaced position remains.
                assertEquals(listOf(60_000L), a.repository.stops("b1").first().map { it.positionMs })
            }
        }
    }

    @Test
    fun `settings recorded on one computer are offered to the other and taken`() = runTest {
        root("a").use { a ->
            root("b").use { b ->
                a.settings["syncKinds"] = Json.encodeToJsonElement(SyncKinds(settings = true))
                // This first record sets the baseline; after the change below, record returns
                // true.
                a.settingsSync.record()
                now += 1_000
                a.settings.updatePrefs { it.copy(skipBackSec = 10) }
                assertTrue(a.settingsSync.record())
                a.syncNow()
                val files = b.syncEngine.peek(b.syncStore())
                // The offer names a's device and stamp and counts one differing setting,
                // skipBackSec.
                assertEquals(SettingsOffer(a.deviceName, now, 1), b.settingsSync.offer(files))
                b.settingsSync.choose(take = true, files)
                assertEquals(10, b.settings.prefs.skipBackSec)
                // After b takes the offer, the same files show nothing differing, though an offer
                // is still returned.
                assertEquals(0, b.settingsSync.offer(files)!!.differ)
            }
        }
    }

    @Test
    fun `a peer's clock ahead is pulled back, damaged and newer files are skipped and left alone`() = runTest {
        root("a").use { a ->
            val store = a.syncStore()
            // The peer's export and its progress are both stamped an hour past the shared clock.
            val hour = 60 * 60_000L
            store.write("galvinix-sync-ahead.json", SyncCodec.encode(SyncState(deviceId = "ahead", deviceName = "Ahead", exportedAt = now + hour, progress = listOf(SyncProgress("b1", 1_000, now + hour)))))
            store.write("galvinix-sync-bad.json", "{not json")
            // A file declaring format 3 is reported as newer rather than as damaged.
            store.write("galvinix-sync-new.json", """{"format":3}""")
            val report = a.syncNow()!!
            assertEquals(listOf("Ahead"), report.clockAhead)
            assertEquals(listOf("galvinix-sync-bad.json") to listOf("galvinix-sync-new.json"), report.damaged to report.newer)
            // The peer's progress is still taken, but its stamp is pulled back to the local `now`.
            assertEquals(now, a.repository.progressOnce("b1")!!.updatedAt)
            // The damaged file is left byte for byte as it was.
            assertEquals("{not json", store.read("galvinix-sync-bad.json"))
        }
    }

    @Test
    fun `speed follows its own stamp, the merge is the same in either order`() {
        // Mine has the later position stamp (200 vs 100); theirs has the later speed stamp (150 vs
        // 50).
        val mine = SyncState(progress = listOf(SyncProgress("b", 10, 200, speed = 1.5f, speedAt = 50)))
        val theirs = SyncState(progress = listOf(SyncProgress("b", 20, 100, speed = 2f, speedAt = 150)))
        val merged = SyncMerge.merge(mine, theirs)
        // Position 10 and stamp 200 come from mine, speed 2 and stamp 150 from theirs, so the two
        // fields merge on their own stamps.
        assertEquals(listOf(SyncProgress("b", 10, 200, speed = 2f, speedAt = 150)), merged.progress)
        assertEquals(merged.progress, SyncMerge.merge(theirs, mine).progress)
    }
}
