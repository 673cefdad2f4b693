/*
 * Merges incoming sync states into the local library in one suspend call and returns the merged
 * state, a count of library writes and the book keys whose playback state changed. Key aliases are
 * gathered and stored first, and the unsynced moves are run before the local snapshot is taken.
 * The snapshot and every share are then rekeyed through the same alias map and folded together,
 * and stops for replaced positions are added. Each table is then diffed against that snapshot: new
 * or changed rows are written, and snapshot rows missing from the result are deleted under the
 * mode's rules.
 */
package galvinix.app.sync

import galvinix.app.data.BookNoteEntity
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ChapterList
import galvinix.app.data.KeyMapEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.ReceivedProgressEntity
import galvinix.app.data.StopEntity
import galvinix.app.data.SyncDeviceEntity
import galvinix.app.data.SyncTombstoneEntity

/**
 * Apply the incoming shares to the local library: snapshot first, rekey and merge
 * second, write the differences back after. LOAD drops incoming removals and only
 * deletes local rows whose key was moved; SYNC deletes freely and also writes
 * bookmark and note removals and the device list.
 */
internal class MergeIntoLibrary(
    private val mode: MergeMode,
    private val incoming: List<SyncState>,
    private val repository: SyncRepository,
    private val deviceId: String,
    private val deviceName: String,
    private val now: Long,
) : suspend () -> SyncRepository.Merged {

    override suspend fun invoke(): SyncRepository.Merged {
        val sync = mode == MergeMode.SYNC
        val shares = if (sync) incoming.map { state ->
            // SYNC keeps only the tombstone kinds that are synced
            state.copy(tombstones = state.tombstones.filter { SyncTombstone.SYNCED_KINDS.contains(it.kind) })
        }
        else incoming.map { it.copy(tombstones = emptyList()) }   // LOAD never learns removals

        // Key pairs already stored on this device, as old key to new key.
        val known = repository.dao.keyMapOnce().associate { it.oldKey to it.newKey }
        // On a clash the right side wins, so an incoming pair overrides a stored one, and a later
        // share overrides an earlier one: stored a→b plus incoming a→c gives a→c.
        val aliases = known + shares.flatMap { it.keyMap }.associate { it.old to it.new }
        // Store and walk on this device only the pairs this block newly learned.
        val newPairs = aliases - known.keys
        // Subtracting by key drops every old key already stored, even when an incoming share maps
        // it to a different new key.
        if (newPairs.isNotEmpty()) {
            repository.dao.upsertKeyMap(newPairs.map { (o, n) -> KeyMapEntity(o, n) })
            for ((o, n) in newPairs) repository.db.moveUnsynced(o, n)
        }

        // Taken after the moves above, so the snapshot already holds the moved rows that every
        // diff below compares against.
        val local = repository.snapshot(deviceId, deviceName, now)
        val rekeyed = shares.map { SyncRekey.apply(it, aliases) }
        // The rekeyed local state is the starting accumulator, and each share is merged into it in
        // list order.
        val joined = rekeyed.fold(SyncRekey.apply(local, aliases)) { acc, s -> SyncMerge.merge(acc, s) }

        // Stops for the positions the merge replaced, with chapter indexes taken from the local files.
        val received = repository.dao.receivedProgressOnce().associate { p -> p.bookKey to p.updatedAt }
        // Compares local positions with the merged ones to make stops for replaced positions,
        // using the last received update time per book key.
        val stopsBefore = ReplacedPositions.stops(local.progress, joined, local.stops, received)
        val postStops = stopsBefore.map { stop ->
            val book = repository.dao.bookWithFilesOnce(stop.bookKey)
            // A book with no local record gets chapter index 0.
            val chapter = book?.let { ChapterList.indexAt(ChapterList.of(it), stop.positionMs) } ?: 0
            stop.copy(chapterIndex = chapter)
        }
        val merged = ReplacedPositions.added(joined, postStops)

        // Counts writes to progress, read marks, listening, stops, bookmarks and notes; tombstone,
        // received-progress and device writes are not counted.
        var touched = 0
        val progressChanged = mutableListOf<String>()

        val oldProgress = local.progress.associateBy { it.bookKey }
        merged.progress.forEach { p ->
            val old = oldProgress[p.bookKey]
            // Rows are compared by value, so an identical row causes no write.
            if (old == p) return@forEach
            repository.dao.upsertProgress(
                ProgressEntity(
                    p.bookKey, p.positionMs, p.updatedAt, p.speed, p.finished,
                    p.lastPlayedAt, p.speedAt, p.equalizer, p.equalizerAt,
                ),
            )
            touched++
            if (old == null || old.positionMs != p.positionMs || old.updatedAt != p.updatedAt) {
                // A received stamp is written only for a new row or a changed position or update
                // time, not for a change to speed or equalizer alone.
                repository.dao.upsertReceivedProgress(ReceivedProgressEntity(p.bookKey, p.updatedAt))
            }
            // Changes to only the time fields (updatedAt, lastPlayedAt, speedAt, equalizerAt) do
            // not mark the book as changed.
            if (old == null || old.positionMs != p.positionMs || old.finished != p.finished ||
                old.speed != p.speed || old.equalizer != p.equalizer) progressChanged += p.bookKey
        }
        val incomingKeys = merged.progress.map { it.bookKey }.toHashSet()
        // With aliases a→b, local row "a" is rekeyed to "b" in the merge, so "a" is missing from
        // the merged keys and is deleted even in LOAD.
        local.progress.forEach { p ->
            // Outside SYNC only rows whose key was moved may be removed.
            if ((sync || moved(aliases, p.bookKey)) && p.bookKey !in incomingKeys) {
                repository.dao.deleteProgress(p.bookKey); touched++; progressChanged += p.bookKey
            }
        }

        val oldReads = local.readMarks.associateBy { it.bookKey }
        val newReads = merged.readMarks.associateBy { it.bookKey }
        // The read-mark upsert is counted whenever the merged mark differs from the snapshot's
        // mark for that book.
        merged.readMarks.forEach { m ->
            if (oldReads[m.bookKey] != m) { repository.dao.upsertReadMark(ReadMarkEntity(m.bookKey, m.readAt, m.deviceId)); touched++ }
        }
        // Deletion follows the same SYNC-or-moved rule as progress.
        local.readMarks.forEach { m ->
            if ((sync || moved(aliases, m.bookKey)) && m.bookKey !in newReads) { repository.dao.deleteReadMark(m.bookKey); touched++ }
        }

        val oldTombstones = local.tombstones.toSet()
        // Tombstones are compared as whole values, so one with a new time is written again.
        merged.tombstones.forEach { tombstone ->
            if (tombstone !in oldTombstones) {
                repository.dao.upsertTombstone(SyncTombstoneEntity(tombstone.kind, tombstone.id, tombstone.at))
            }
        }
        val newTombstones = merged.tombstones.map { it.kind to it.id }.toHashSet()
        // Deletion matches on kind and id only. Outside SYNC, movedRemoval decides whether a
        // tombstone's book key was moved.
        local.tombstones.forEach { tombstone ->
            if ((sync || movedRemoval(aliases, tombstone)) && tombstone.kind to tombstone.id !in newTombstones) {
                repository.dao.deleteTombstone(tombstone.kind, tombstone.id)
            }
        }

        val oldDays = local.listening.associate { (it.deviceId to it.day) to it.ms }
        merged.listening.forEach { day ->
            val old = oldDays[day.deviceId to day.day] ?: -1L
            // Listening totals are only raised, never lowered or deleted.
            if (day.ms > old) { repository.dao.raiseListening(day.deviceId, day.day, day.ms); touched++ }
        }

        val oldStops = local.stops.associateBy { it.id }
        val newStops = merged.stops.associateBy { it.id }
        merged.stops.forEach { stop ->
            val old = oldStops[stop.id]
            // An existing stop is updated only when it becomes settled; other field differences
            // are not written.
            when {
                old == null -> {
                    repository.dao.insertStop(
                        StopEntity(
                            bookKey = stop.bookKey,
                            positionMs = stop.positionMs,
                            chapterIndex = stop.chapterIndex,
                            at = stop.at,
                            deviceId = stop.deviceId,
                            settled = stop.settled,
                        ),
                    )
                    touched++
                }
                stop.settled && !old.settled -> {
                    // Existing stops are found by book key, time and device rather than by id.
                    repository.dao.settleStopByIdentity(stop.bookKey, stop.at, stop.deviceId)
                    touched++
                }
            }
        }
        // Deletion uses the same identity triple and follows the SYNC-or-moved rule.
        local.stops.forEach { s ->
            if ((sync || moved(aliases, s.bookKey)) && s.id !in newStops) {
                repository.dao.deleteStopByIdentity(s.bookKey, s.at, s.deviceId)
                touched++
            }
        }

        val oldBookmarks = local.bookmarks.associateBy { it.uid }
        val newBookmarks = merged.bookmarks.associateBy { it.uid }
        merged.bookmarks.forEach { bookmark ->
            val old = oldBookmarks[bookmark.uid]
            if (old == null) {
                repository.dao.insertBookmark(
                    BookmarkEntity(
                        bookKey = bookmark.bookKey,
                        positionMs = bookmark.positionMs,
                        note = bookmark.note,
                        at = bookmark.at,
                        uid = bookmark.uid,
                        noteAt = bookmark.noteAt,
                        deviceId = bookmark.deviceId,
                    ),
                )
                touched++
            } else {
                // Existing bookmarks are updated field by field; changes to position or time alone
                // are not written.
                if (old.bookKey != bookmark.bookKey) { repository.dao.setBookmarkBook(bookmark.uid, bookmark.bookKey); touched++ }
                if (old.note != bookmark.note || old.noteAt != bookmark.noteAt) {
                    repository.dao.setBookmarkNoteByUid(bookmark.uid, bookmark.note, bookmark.noteAt)
                    touched++
                }
                if (old.deviceId != bookmark.deviceId) { repository.dao.setBookmarkDevice(bookmark.uid, bookmark.deviceId); touched++ }
            }
        }
        // Bookmarks are deleted only in SYNC; outside SYNC there is no moved-key deletion for
        // them.
        if (sync) local.bookmarks.forEach { bookmark ->
            if (bookmark.uid !in newBookmarks) { repository.dao.deleteBookmarkByUid(bookmark.uid); touched++ }
        }

        val oldNotes = local.notes.associateBy { it.uid }
        val newNotes = merged.notes.map { it.uid }.toHashSet()
        merged.notes.forEach { note ->
            if (oldNotes[note.uid] != note) {
                // The stored row id is looked up by uid so the upsert replaces that row; a note
                // with no stored row gets id 0.
                repository.dao.upsertBookNote(
                    BookNoteEntity(
                        repository.dao.bookNoteByUid(note.uid)?.id ?: 0L, note.uid, note.bookKey,
                        note.bookTitle, note.bookAuthors, note.title, note.text, note.createdAt, note.changedAt, note.deviceId,
                    ),
                )
                touched++
            }
        }
        // As with bookmarks, note deletion happens only in SYNC.
        if (sync) local.notes.forEach { note ->
            if (note.uid !in newNotes) { repository.dao.deleteBookNoteByUid(note.uid); touched++ }
        }

        val knownDevices = repository.dao.syncDevicesOnce().associateBy { it.deviceId }
        // Devices are written in SYNC only. A blank incoming name keeps the known name, but an
        // unknown device is stored with the name as given.
        if (sync) merged.devices.forEach { device ->
            repository.dao.upsertSyncDevice(
                knownDevices[device.id]?.copy(
                    name = device.name.ifBlank { knownDevices[device.id]!!.name },
                    seenAt = device.seenAt,
                ) ?: SyncDeviceEntity(device.id, device.name, device.seenAt),
            )
        }

        // The returned count excludes the writes noted at the counter above.
        return SyncRepository.Merged(merged, touched, progressChanged)
    }
}

/** True when the map sends the key to a different one. */
private fun moved(map: Map<String, String>, key: String): Boolean =
    map[key]?.let { it != key } == true

/**
 * A read tombstone's id is a book key; a stop tombstone's id carries the book key
 * after its last '|'. Other kinds are never treated as moved.
 */
private fun movedRemoval(map: Map<String, String>, tombstone: SyncTombstone): Boolean =
    when (tombstone.kind) {
        "read" -> moved(map, tombstone.id)
        "stop" -> '|' in tombstone.id &&
            moved(map, tombstone.id.substringAfterLast('|'))
        else -> false
    }
