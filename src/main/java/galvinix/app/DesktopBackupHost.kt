package galvinix.app

import galvinix.app.backup.BackupFolder
import galvinix.app.backup.BackupHost
import galvinix.app.backup.BackupKeep
import galvinix.app.backup.BackupPlan
import galvinix.app.backup.BackupStatus
import galvinix.app.data.RootEntity
import galvinix.app.sync.SyncKinds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.io.File

/**
 * The desktop program's [BackupHost]: its values are kept in the [settings] file (`backupFolder`,
 * `backupKeep`, `backupPlan`, `backupLast`, `backupLastPrint`, `backupLastScheduledAt`,
 * `syncKinds`, the playback preferences' `bookQueue`). Without a `backupFolder` setting the
 * backups go to [defaultFolder]; a set folder that is not there is no folder.
 */
class DesktopBackupHost(
    private val settings: SettingsFile,
    override val deviceId: String,
    override val deviceName: String,
    private val roots: suspend () -> List<RootEntity>,
    private val defaultFolder: File,
    private val syncIdle: suspend () -> Unit,
) : BackupHost {
    override val program = "desktop"

    override suspend fun folders() = roots()

    override suspend fun bookQueue() = settings.prefs.bookQueue

    override suspend fun setBookQueue(keys: List<String>) = settings.updatePrefs { it.copy(bookQueue = keys) }

    override suspend fun folder(): BackupFolder? {
        val dir = settings.string("backupFolder")?.let(::File) ?: defaultFolder.apply { mkdirs() }
        return if (dir.isDirectory) DirectoryBackupFolder(dir) else null
    }

    override suspend fun keep() = (settings["backupKeep"] as? JsonPrimitive)?.intOrNull ?: BackupKeep.DEFAULT

    override suspend fun lastPrint() = settings.string("backupLastPrint") ?: ""

    /** A failed attempt keeps the print of the last saved backup. */
    override suspend fun setLast(status: BackupStatus, print: String?) =
        settings.set(mapOf("backupLast" to JSON.encodeToJsonElement(status)) + listOfNotNull(print?.let { "backupLastPrint" to JsonPrimitive(it) }))

    /** The last backup attempt, or null before the first. */
    fun last(): BackupStatus? = settings["backupLast"]?.let { JSON.decodeFromJsonElement(it) }

    /** When scheduled backups run. */
    fun plan(): BackupPlan = settings["backupPlan"]?.let { JSON.decodeFromJsonElement(it) } ?: BackupPlan()

    override suspend fun lastScheduledAt() = (settings["backupLastScheduledAt"] as? JsonPrimitive)?.longOrNull ?: 0L

    override suspend fun setLastScheduledAt(at: Long) = settings.set("backupLastScheduledAt", JsonPrimitive(at))

    override suspend fun syncKinds(): SyncKinds = settings["syncKinds"]?.let { JSON.decodeFromJsonElement(it) } ?: SyncKinds()

    override suspend fun awaitSyncIdle() = syncIdle()

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
