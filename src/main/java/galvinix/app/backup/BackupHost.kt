package galvinix.app.backup

import galvinix.app.data.RootEntity
import galvinix.app.sync.SyncKinds

/**
 * A backup's seams to the place it runs — persistence, the sync state, and its folders.
 */
interface BackupHost {

    /**
     * BackupKeep prunes a backup only when both its metadata and its file name carry this id.
     */
    val deviceId: String
    val deviceName: String

    /** The program this backup is of. */
    val program: String

    suspend fun folders(): List<RootEntity>

    /** The disk's label when the host knows it; null otherwise. */
    suspend fun volumeLabel(root: RootEntity): String? = null

    suspend fun bookQueue(): List<String>

    suspend fun setBookQueue(keys: List<String>)

    /** Null when the host has no folder to back up into. */
    suspend fun folder(): BackupFolder?

    /** 0 = forever. */
    suspend fun keep(): Int

    suspend fun lastPrint(): String

    /**
     * [print] may be null here, yet [lastPrint] always returns a String.
     */
    suspend fun setLast(status: BackupStatus, print: String?)

    suspend fun lastScheduledAt(): Long

    suspend fun setLastScheduledAt(at: Long)

    suspend fun syncKinds(): SyncKinds

    /** Suspends until no sync is running. */
    suspend fun awaitSyncIdle()
}
