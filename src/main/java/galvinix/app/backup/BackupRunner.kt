package galvinix.app.backup

import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives one backup or load at a time. [backUp] collects the archive, names it,
 * streams it into the chosen folder, verifies it, and only then records it as the
 * latest backup and prunes this device's old backups, so a failure before the
 * record leaves the previous record and the stored backups alone.
 * A scheduled backup whose collected set has not changed since the last one is
 * skipped with [BackupResult.Skipped]. [preview] reads a backup without applying
 * it. [load] applies one as the user chose: it reads the backup, takes a
 * **before-load safety backup** of what is here first, and only once that safety
 * backup is in the folder applies the load. [undo] restores what the device
 * had just before that load.
 *
 * [holdsSync] is raised from just before the safety backup until the user leaves
 * the undo choice (cleared in [undo] and [close]), or until the load fails.
 */
class BackupRunner(
    private val writer: BackupWriter,
    private val host: BackupHost,
    private val zone: ZoneId,
    private val loader: BackupLoad,
) {
    private val running = Mutex()
    private val hold = MutableStateFlow(false)

    /**
     * close() runs without the mutex and may run on another thread, so reads and writes of the
     * journal must be visible across threads.
     */
    @Volatile
    private var journal: LoadJournal? = null

    /** True while a load is in progress or its undo choice is still open. */
    val holdsSync: StateFlow<Boolean> = hold.asStateFlow()

    /**
     * Backups, loads and undos share one mutex. write() is also called while load() holds it, so
     * write() must never take the mutex itself, because a Mutex is not reentrant.
     */
    suspend fun backUp(kind: BackupKind): BackupResult = running.withLock { write(kind, null) }

    /** Read a chosen backup and return its preview, without applying anything. */
    suspend fun preview(src: LoadSource): PreviewResult =
        when (val read = loader.read(src)) {
            is BackupLoad.Read.Newer -> PreviewResult.Newer(read.meta)
            // Unlike load(), an exception thrown by read is not caught here and reaches the
            // caller.
            BackupLoad.Read.Damaged -> PreviewResult.Damaged
            else -> PreviewResult.Ok(loader.preview(read))
        }

    suspend fun load(
        src: LoadSource,
        choice: LoadChoice,
    ): LoadResult =
        running.withLock {
            // Drop any earlier undo target: undo must target the new load.
            journal = null
            // Clear a hold left over from a load whose undo choice was never closed.
            hold.value = false
            // A backup that cannot be read is treated as damaged.
            val read =
                try {
                    loader.read(src)
                } catch (e: CancellationException) {
                    // CancellationException is itself an Exception, so it is caught and rethrown
                    // first. Otherwise the general catch would swallow it.
                    throw e
                } catch (e: Exception) {
                    BackupLoad.Read.Damaged
                }
            // Newer and Damaged return before the hold is raised, so sync is never held off for a
            // backup that is not applied.
            when (read) {
                is BackupLoad.Read.Newer -> return@withLock LoadResult.Newer(read.meta)
                BackupLoad.Read.Damaged -> return@withLock LoadResult.Damaged
                else -> {}
            }
            // Hold sync off from here through the apply and the undo choice.
            hold.value = true
            try {
                // Let a running sync finish before the safety backup.
                host.awaitSyncIdle()
                // Safety backup first: the load is applied only once it is saved.
                val safety = write(BackupKind.BEFORE_LOAD, (src as? LoadSource.InFolder)?.name)
                // NoFolder or Failed both stop here, before anything is applied.
                if (safety !is BackupResult.Saved) {
                    hold.value = false
                    return@withLock LoadResult.NotBackedUp
                }
                val applied = loader.apply(read, choice)
                // The journal is set only after apply succeeds. The hold stays raised until undo()
                // or close().
                journal = applied.journal
                LoadResult.Loaded(applied.outcome, applied.done)
            } catch (e: CancellationException) {
                hold.value = false
                throw e
            } catch (e: Exception) {
                // Any other failure ends the load and releases the hold.
                hold.value = false
                LoadResult.Failed
            }
        }

    /** Undo the most recent load, restoring what the device had just before it.
     *  Returns an empty result when no load is open. */
    suspend fun undo(): LoadDone =
        running.withLock {
            // With no open load, nothing is undone and the hold is left as it is.
            val open = journal ?: return@withLock LoadDone(emptyList(), librariesChanged = false)
            val done = loader.undo(open)
            journal = null
            // The undo choice has now been made — clear the sync hold.
            hold.value = false
            done
        }

    /** Close the undo choice without undoing. Clears the sync hold and the pending
     *  undo target, so a later load's undo does not target this one. */
    fun close() {
        // This runs outside the mutex, so it can clear the journal while a load is still running.
        journal = null
        hold.value = false
    }

    private suspend fun write(
        kind: BackupKind,
        reserved: String?,
    ): BackupResult {
        // Time of the attempt, recorded if it fails before the backup is collected;
        // replaced by the backup's own time once collected.
        var stamp = writer.clock()
        try {
            val folder =
                host.folder() ?: run {
                    // No folder: nothing is written. A scheduled run records that
                    // the folder is missing.
                    if (kind == BackupKind.SCHEDULED) {
                        // Only scheduled runs record the missing folder. Manual and before-load
                        // attempts leave the last record untouched.
                        record(
                            BackupStatus(
                                at = stamp,
                                ok = false,
                                noFolder = true,
                            ),
                            print = null,
                        )
                    }
                    return BackupResult.NoFolder
                }
            val (backup, covers) = writer.collect(kind)
            val now = backup.meta.createdAt
            stamp = now
            // Skip-if-unchanged (scheduled): compare the collected set's fingerprint
            // to the last backup's.
            val print = BackupWriter.print(backup, covers)
            // Only scheduled runs are skipped. The scheduled time is still stored, so the next
            // automatic run is paced from this check.
            if (kind == BackupKind.SCHEDULED && print == host.lastPrint()) {
                markScheduled(now)
                return BackupResult.Skipped
            }
            val keep = host.keep()
            val taken = folder.list().mapTo(HashSet()) { it.name }
            // free() picks a name not in the folder, so two backups stamped the same moment never
            // overwrite each other.
            val name = BackupNames.free(BackupNames.name(now, host.deviceId, beforeLoad = kind == BackupKind.BEFORE_LOAD, zone), taken)
            try {
                folder.write(name) { out -> BackupZip.write(out, backup, covers) }
            } catch (e: CancellationException) {
                // Drop the partial file, then rethrow.
                drop(folder, name)
                throw e
            } catch (e: Exception) {
                drop(folder, name)
                return failed(now)
            }
            // Prove the archive end-to-end before the backup is trusted — a ZIP that
            // wrote without complaint but cannot be opened back is discarded, not
            // recorded as the latest backup.
            if (!BackupZip.check { folder.open(name) }) {
                drop(folder, name)
                return failed(now)
            }
            // If listing fails or the file is not listed, the size is recorded as 0.
            val bytes = runCatching { folder.list().firstOrNull { it.name == name }?.size }.getOrNull() ?: 0L
            val recorded = record(BackupStatus(now, true, backup.meta.counts, name, bytes), print)
            // If storing the record fails, the verified archive stays in the folder, the last
            // record is unchanged and no pruning is done.
            if (!recorded) return BackupResult.Failed
            if (kind == BackupKind.SCHEDULED) markScheduled(now)
            // Discard this device's older backups, best-effort. Only this device's:
            // other devices' backups share the folder. Never the file just written,
            // and never the reserved file (the backup being loaded from).
            try {
                val own =
                    BackupZip.listed(folder) { file ->
                        BackupNames.parse(file.name, zone)?.deviceId == host.deviceId
                    }
                for (stale in BackupKeep.toDelete(own, host.deviceId, keep, zone)) {
                    // Each delete is guarded on its own, so one failed delete does not stop the
                    // rest.
                    if (stale != name && stale != reserved) runCatching { folder.delete(stale) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Pruning is best-effort; the backup is already verified and recorded.
            }
            return BackupResult.Saved(name, bytes, backup.meta.counts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Before collect, stamp is the attempt time. After collect, it is the backup's
            // createdAt.
            return failed(stamp)
        }
    }

    /** Records a failed attempt at [stamp] and reports the backup as failed. */
    private suspend fun failed(stamp: Long): BackupResult {
        record(BackupStatus(stamp, false), print = null)
        return BackupResult.Failed
    }

    /** Stores the time of the last scheduled run. Best-effort: a failure here does
     *  not fail the backup. */
    private suspend fun markScheduled(at: Long) {
        try {
            host.setLastScheduledAt(at)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The clock only paces the next automatic run; the backup is saved.
        }
    }

    /** Stores [status] as the latest backup. Returns false if the store fails;
     *  cancellation propagates. */
    private suspend fun record(
        status: BackupStatus,
        print: String?,
    ): Boolean =
        try {
            host.setLast(status, print)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }

    /** Best-effort delete of a written file that is not kept. */
    private fun drop(
        folder: BackupFolder,
        name: String,
    ) {
        runCatching { folder.delete(name) }
    }
}
