package galvinix.app.sync

import galvinix.app.data.LibraryDao
import galvinix.app.data.SyncDeviceEntity
import java.util.UUID

/**
 * Reads the local library into a [SyncState] and folds incoming sync states back
 * into it.
 */
class SyncRepository(
    internal val db: SyncDb,
) {
    internal val dao: LibraryDao get() = db.dao

    /** Merged outcome of one `mergeIn`: the result state plus what changed. */
    class Merged(
        val state: SyncState,
        val changed: Int,
        /** Book keys whose progress changed. */
        val progressChanged: List<String>,
    )

    /** Everything this device currently knows, in one mergeable value. */
    suspend fun snapshot(deviceId: String, deviceName: String, now: Long): SyncState {
        // Give every bookmark that has no uid yet a fresh random one.
        dao.allBookmarksOnce().filter { it.uid.isBlank() }.forEach {
            // This runs before the bookmark list below is read again, so every exported bookmark
            // carries a non-blank uid.
            dao.setBookmarkUid(it.id, UUID.randomUUID().toString())
        }
        /**
         * This device's stored entry is dropped from devices and re-added with the current name
         * and now. Only synced tombstone kinds are exported, and keyMap, listening and notes are
         * sorted so the same data gives the same order.
         */
        return SyncState(
            deviceId = deviceId,
            deviceName = deviceName,
            exportedAt = now,
            progress = dao.allProgressOnce().map {
                SyncProgress(it.bookKey, it.positionMs, it.updatedAt,
                    it.finished, it.speed, it.speedAt,
                    it.lastPlayedAt, it.equalizer, it.equalizerAt)
            },
            readMarks = dao.readMarksOnce().map {
                SyncReadMark(it.bookKey, it.readAt, it.deviceId)
            },
            stops = dao.allStopsOnce().map {
                SyncStop(it.bookKey, it.positionMs, it.chapterIndex,
                    it.at, it.deviceId, it.settled)
            },
            bookmarks = dao.allBookmarksOnce().map {
                SyncBookmark(it.uid, it.bookKey, it.positionMs, it.note,
                    it.at, it.noteAt, it.deviceId)
            },
            tombstones = dao.tombstonesOnce().filter { it.kind in SyncTombstone.SYNCED_KINDS }
                .map { SyncTombstone(it.kind, it.id, it.at) },
            books = dao.bookNames()
                .map { SyncBook(it.bookKey, it.title, it.authors) },
            devices = dao.syncDevicesOnce()
                .map { SyncDevice(it.deviceId, it.name, it.seenAt) }
                .filter { it.id != deviceId }
                .plus(SyncDevice(deviceId, deviceName, now)),
            keyMap = dao.keyMapOnce()
                .map { SyncKey(it.oldKey, it.newKey) }
                .sortedWith(compareBy({ it.old }, { it.new })),
            listening = dao.listeningOnce()
                .map { SyncListening(it.deviceId, it.day, it.ms) }
                .sortedWith(compareBy({ it.deviceId }, { it.day })),
            notes = dao.allBookNotesOnce().map {
                SyncNote(it.uid, it.bookKey, it.bookTitle, it.bookAuthors,
                    it.title, it.text, it.createdAt, it.changedAt, it.deviceId)
            }.sortedWith(SnapshotNoteOrder()),
        )
    }

    /**
     * Shifts an incoming state onto this device's clock and records the sending
     * device.  Returns the shifted, clamped state plus whether a shift was needed.
     */
    suspend fun onThisClock(state: SyncState, now: Long): Pair<SyncState, Boolean> {
        // A file no newer than the last one seen keeps its first sighting as the anchor.
        val recorded = dao.syncDevice(state.deviceId)
        // Re-reading the same or an older file keeps its first sighting as the anchor, so a file
        // picked up again later is not measured against a later time. A zero fileSeenAt means no
        // file has been anchored yet.
        val anchor = if (recorded != null && recorded.fileSeenAt != 0L &&
            state.exportedAt <= recorded.fileExportedAt) recorded.fileSeenAt
        else now
        dao.upsertSyncDevice(
            (recorded ?: SyncDeviceEntity(state.deviceId, state.deviceName, now)).copy(
                name = state.deviceName.ifBlank { recorded?.name.orEmpty() },
                seenAt = now,
                fileExportedAt = maxOf(state.exportedAt, recorded?.fileExportedAt ?: 0L),
                fileSeenAt = anchor,
            ),
        )
        val skew = SyncMerge.clockAhead(state, anchor)
        // Timestamps are shifted first and then clamped at the anchor. The flag is true only for a
        // positive skew.
        return SyncMerge.clampFuture(SyncMerge.shiftClock(state, skew), anchor) to (skew > 0)
    }

    /** Folds the incoming states into the local library in one transaction. */
    suspend fun mergeIn(
        incoming: List<SyncState>,
        deviceId: String,
        deviceName: String,
        now: Long,
        mode: MergeMode = MergeMode.SYNC,
    ): Merged = db.transaction(
        MergeIntoLibrary(mode, incoming, this, deviceId, deviceName, now),
    )
}
