/*
 * Backs up and loads data through the app root. Each root has its own data folder, but all of them
 * write to one shared backups folder, so a backup made by one root can be previewed and loaded by
 * another. The clock is the now field, which tests move by hand to space backups apart and to make
 * scheduled ones due. fill gives a book progress, own stars and a cover, which are what the
 * backups carry and what loads bring back.
 */
package galvinix.app.backup

import galvinix.app.Galvinix
import galvinix.app.covers.CoverHash
import galvinix.app.data.CoverEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.sync.SyncCodec
import galvinix.app.sync.SyncProgress
import galvinix.app.sync.SyncState
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BackupJobsTest {
    @TempDir
    lateinit var dir: File
    private var now = 1_700_000_000_000L
    /**
     * Backup names hold a date and a time, which BackupNames.parse reads in this zone.
     */
    private val zone = ZoneId.systemDefault()

    /** A root over its own data folder, backing up into the shared `backups` folder. */
    private fun root(name: String) = Galvinix(File(dir, name)) { now }.apply {
        // The setting is the folder path as a JSON string, the same folder for every root in a
        // test.
        settings["backupFolder"] = JsonPrimitive(File(dir, "backups").apply { mkdirs() }.path)
    }

    /** Progress, own stars and a downloaded cover for [key]. */
    private suspend fun fill(app: Galvinix, key: String) {
        app.repository.saveProgress(ProgressEntity(key, 60_000, now))
        app.repository.setOwnRating(key, 4, now)
        val image = File(app.dataDir, "$key.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        app.repository.addCover(CoverEntity(bookKey = key, kind = "downloaded", path = image.path, source = "catalogue", imageUrl = null, addedAt = now))
    }

    /**
     * Any result other than Saved throws here and fails the test.
     */
    private fun saved(result: BackupResult) = (result as BackupResult.Saved).name

    @Test
    fun `a backup by hand is listed as meta, body and covers, and only the newest are kept`() = runTest {
        root("a").use { app ->
            app.settings["backupKeep"] = JsonPrimitive(3)
            fill(app, "b1")
            // Each backup is a minute later than the one before, giving four names. With
            // backupKeep at 3 the first is removed, and the listing shows the rest newest first.
            val names = (1..4).map { now += 60_000; saved(app.backups.backUp(BackupKind.HAND)) }
            val listed = BackupZip.listed(app.backupHost.folder()!!)
            assertEquals(names.drop(1).reversed(), listed.map { it.file.name })
            assertTrue(listed.all { it.intact && it.meta!!.program == "desktop" })
            assertEquals(app.deviceId, BackupNames.parse(names.last(), zone)!!.deviceId)
            val entries = ZipFile(File(dir, "backups/${names.last()}")).use { zip -> zip.entries().toList().map { it.name } }
            // The archive holds meta.json, then backup.json, then the cover under the name
            // CoverHash gives for its file.
            assertEquals(listOf("meta.json", "backup.json", "covers/${CoverHash.of(File(app.dataDir, "b1.jpg"))}.jpg"), entries)
        }
    }

    @Test
    fun `a scheduled backup runs when the plan says and is skipped when nothing changed`() = runTest {
        root("a").use { app ->
            fill(app, "b1")
            // With no plan set nothing is due, so there is no result.
            assertNull(app.backupIfDue())
            app.settings["backupPlan"] = Json.encodeToJsonElement(BackupPlan(BackupPlan.Kind.DAILY, minute = 0))
            assertTrue(app.backupIfDue() is BackupResult.Saved)
            // Right after a daily backup, another is not due yet.
            assertNull(app.backupIfDue())
            now += DAY
            // A day later a backup is due, but nothing changed, so it is skipped. After progress
            // changes and another day passes, a second backup is saved.
            assertEquals(BackupResult.Skipped, app.backupIfDue())
            app.repository.saveProgress(ProgressEntity("b1", 90_000, now))
            now += DAY
            assertTrue(app.backupIfDue() is BackupResult.Saved)
            assertEquals(2, BackupZip.listed(app.backupHost.folder()!!).size)
        }
    }

    @Test
    fun `another computer's backup is previewed, loaded after a safety backup and undone, an old export loads`() = runTest {
        root("a").use { a ->
            root("b").use { b ->
                fill(b, "b1")
                b.settings.setString("searchRegion", "de")
                val name = saved(b.backups.backUp(BackupKind.HAND))
                a.repository.saveProgress(ProgressEntity("b2", 5_000, now))
                // a previews b's backup from the shared folder and sees b's device id and b's one
                // star rating.
                val preview = (a.backups.preview(LoadSource.InFolder(name)) as PreviewResult.Ok).preview
                assertEquals(b.deviceId, preview.meta.deviceId)
                assertEquals(1, preview.counts.stars)
                val all = LoadChoice(covers = true, descriptions = true, picks = true, synced = true)
                assertTrue(a.backups.load(LoadSource.InFolder(name), all) is LoadResult.Loaded)
                // Loading with every choice brings in b's stars, progress and searchRegion, while
                // a keeps its own progress for b2.
                assertEquals(4, a.repository.ownRatingOnce("b1")?.stars)
                assertEquals(60_000L, a.repository.progressOnce("b1")?.positionMs)
                assertEquals(5_000L, a.repository.progressOnce("b2")?.positionMs)
                assertEquals("de", a.settings.string("searchRegion"))
                // The load first wrote a safety backup of a, of kind BEFORE_LOAD.
                val safety = BackupZip.listed(a.backupHost.folder()!!).single { it.meta?.deviceId == a.deviceId }
                assertEquals(BackupKind.BEFORE_LOAD, safety.meta!!.kind)
                // Right after the load syncNow returns null, and holdsSync reads false once the
                // undo has gone through afterLoad.
                assertNull(a.syncNow())
                a.afterLoad(a.backups.undo())
                assertFalse(a.backups.holdsSync.value)
                // The undo returns a to its state before the load, so b's rating, progress and
                // region are gone.
                assertNull(a.repository.ownRatingOnce("b1"))
                assertNull(a.repository.progressOnce("b1"))
                assertNull(a.settings.string("searchRegion"))
            }
            // An export in the sync format, given as a picked stream, previews as an old export
            // and loads its progress even with every choice off.
            val export = SyncCodec.encode(SyncState(deviceId = "old", progress = listOf(SyncProgress("b3", 7_000, now - 1_000))))
            val picked = LoadSource.Picked { export.byteInputStream() }
            assertTrue((a.backups.preview(picked) as PreviewResult.Ok).preview.oldExport)
            assertTrue(a.backups.load(picked, LoadChoice(false, false, false, false)) is LoadResult.Loaded)
            assertEquals(7_000L, a.repository.progressOnce("b3")?.positionMs)
            a.backups.close()
        }
    }

    @Test
    fun `damaged and newer files are refused, and only this program's names parse`() = runTest {
        root("a").use { app ->
            fill(app, "b1")
            val whole = File(dir, "backups/" + saved(app.backups.backUp(BackupKind.HAND))).readBytes()
            val newer = ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("meta.json")); it.write("""{"format":2}""".toByteArray()) }
            }.toByteArray()
            fun preview(bytes: ByteArray) = kotlinx.coroutines.runBlocking { app.backups.preview(LoadSource.Picked { bytes.inputStream() }) }
            // A good backup with 10 bytes cut off is damaged. A meta.json or bare JSON with a
            // higher format number is newer, and JSON without a format is damaged.
            assertEquals(PreviewResult.Damaged, preview(whole.copyOf(whole.size - 10)))
            assertTrue(preview(newer) is PreviewResult.Newer)
            assertTrue(preview("""{"format":3}""".toByteArray()) is PreviewResult.Newer)
            assertEquals(PreviewResult.Damaged, preview("""{"deviceId":"x"}""".toByteArray()))
        }
        // A "-before-load-2" ending marks a safety backup, while an impossible date or a device id
        // with a dash does not parse.
        val parsed = BackupNames.parse("galvinix-backup-2026-07-26-1830-d1-before-load-2.zip", zone)!!
        assertEquals("d1" to true, parsed.deviceId to parsed.beforeLoad)
        assertNull(BackupNames.parse("galvinix-backup-2026-02-30-1830-d1.zip", zone))
        assertNull(BackupNames.parse("galvinix-backup-2026-07-26-1830-d-1.zip", zone))
    }

    private companion object {
        /**
         * One day in ms: 86_400_000.
         */
        const val DAY = 24 * 60 * 60_000L
    }
}
