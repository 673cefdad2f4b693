package galvinix.app.share.store

import galvinix.app.data.BookmarkEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.data.StopEntity
import galvinix.app.data.SyncTombstoneEntity
import galvinix.app.sync.SyncDb
import galvinix.app.sync.SyncMerge
import galvinix.app.sync.SyncProgress
import galvinix.app.sync.SyncStop
import kotlin.comparisons.compareBy

/**
 * Переносит марки из шарной БД в основную: строки обеих сторон сводятся
 * к одной на каждую идентичность, и в основную идёт только то, что от неё
 * отличается. Чистая логика ([plan]) отделена от прогона ([run]).
 */
object MarksMove {
    /** Что собрали в шарной БД. */
    data class Remote(
        val progress: List<RemoteProgressEntity>,
        val stops: List<RemoteStopEntity>,
        val bookmarks: List<RemoteBookmarkEntity>,
        val readMarks: List<RemoteReadMarkEntity>,
        val ownRatings: List<RemoteOwnRatingEntity>,
    ) {
        /** Сколько всего строк собрано. */
        val size: Int get() = progress.size + stops.size + bookmarks.size + readMarks.size + ownRatings.size
    }

    /** Что уже есть в основной, плюс захоронения, чтоб перенесённое в них
     *  не воскресло. */
    data class Main(
        val progress: List<ProgressEntity>,
        val stops: List<StopEntity>,
        val bookmarks: List<BookmarkEntity>,
        val readMarks: List<ReadMarkEntity>,
        val ownRatings: List<OwnRatingEntity>,
        val tombstones: List<SyncTombstoneEntity>,
    )

    /** Что именно переливать: строки уже с готовым итогом. Отметка
     *  прочитанного, не свежее захоронения, сдвигается сразу за него. */
    data class Plan(
        val progress: List<ProgressEntity>,
        val stops: List<StopEntity>,
        val bookmarks: List<BookmarkEntity>,
        val readMarks: List<ReadMarkEntity>,
        val ownRatings: List<OwnRatingEntity>,
    ) {
        val isEmpty: Boolean get() =
            progress.isEmpty() && stops.isEmpty() && bookmarks.isEmpty() && readMarks.isEmpty() && ownRatings.isEmpty()
    }

    /**
     * Arguments are positional and the two orders differ; keep each in step with its constructor.
     */
    private fun ProgressEntity.toSync() =
        SyncProgress(bookKey, positionMs, updatedAt, finished, speed, speedAt, lastPlayedAt, equalizer, equalizerAt)

    private fun SyncProgress.toEntity() =
        ProgressEntity(bookKey, positionMs, updatedAt, speed, finished, lastPlayedAt, speedAt, equalizer, equalizerAt)

    /**
     * Строит, что переносить. Строки группируются по идентичности и сводятся
     * до одной вместе со строкой основной; в план попадает только то, что
     * отличается от основной. [newUid] зовётся для каждой закладки без uid.
     */
    fun plan(remote: Remote, main: Main, newUid: () -> String): Plan {
        val removed = main.tombstones.associate { (it.kind to it.id) to it.at }
        val mainProgress = main.progress.associateBy { it.bookKey }

        val progress = remote.progress.groupBy { it.bookKey }.mapNotNull { (key, rows) ->
            val here = mainProgress[key]
            // The main row joins the merge, so unchanged books compare equal below and are
            // skipped.
            val seen = (listOfNotNull(here?.toSync()) + rows.map { it.toLocal().toSync() })
                .reduce { acc, next -> SyncMerge.newer(acc, next) }
                .toEntity()
            if (seen != here) seen else null
        }

        val mainMarks = main.readMarks.associateBy { it.bookKey }
        val readMarks = remote.readMarks.groupBy { it.bookKey }.mapNotNull { (key, rows) ->
            val saved = rows.maxWith(compareBy({ it.readAt }, { it.deviceId }))
            val here = mainMarks[key]
            // Main wins when newer, or on equal readAt when its deviceId is not lower; then
            // nothing is planned for this book.
            if (here != null &&
                (here.readAt > saved.readAt ||
                    here.readAt == saved.readAt && here.deviceId >= saved.deviceId)) return@mapNotNull null
            val repair = removed["read" to key]
            // A mark at or before its tombstone would stay deleted, so it moves one past it:
            // tombstone at 100, remote readAt 90, planned readAt 101.
            ReadMarkEntity(key, if (repair != null && saved.readAt <= repair) repair + 1 else saved.readAt, saved.deviceId)
        }

        val mainStars = main.ownRatings.associateBy { it.bookKey }
        val ownRatings = remote.ownRatings.groupBy { it.bookKey }.mapNotNull { (key, rows) ->
            val saved = (listOfNotNull(mainStars[key]) + rows.map { it.toLocal() })
                .maxWith(compareBy({ it.at }, { it.stars }))
            if (saved != mainStars[key]) saved else null
        }

        val mainStops = main.stops.associateBy { SyncStop.id(it.deviceId, it.at, it.bookKey) }
        // Stops and bookmarks with a tombstone are dropped outright.
        val stops = remote.stops.groupBy { SyncStop.id(it.deviceId, it.at, it.bookKey) }
            .filterKeys { "stop" to it !in removed }
            .mapNotNull { (id, rows) ->
                val settled = rows.any { it.settled }
                val here = mainStops[id]
                if (here != null) {
                    // Settled only ever turns on; otherwise an existing stop is left as is.
                    if (settled && !here.settled) here.copy(settled = true) else null
                } else {
                    // A new stop is settled if any of its remote rows is.
                    rows.maxWith(compareBy({ it.positionMs }, { it.chapterIndex }))
                        .toLocal().copy(id = 0L, settled = settled)
                }
            }

        // Безымянным закладкам uid даётся до группировки.
        val mainMarkUids = main.bookmarks.filter { it.uid.isNotBlank() }.associateBy { it.uid }
        // Each blank-uid row gets its own fresh uid, so it forms its own group and never merges
        // with another.
        val named = remote.bookmarks.map { if (it.uid.isNotBlank()) it else it.copy(uid = newUid()) }
        val bookmarks = named.groupBy { it.uid }
            .filterKeys { "bookmark" to it !in removed }
            .mapNotNull { (uid, rows) ->
                val here = mainMarkUids[uid]
                val all = listOfNotNull(here) + rows.map { it.toLocal() }
                // Equal noteAt goes to the larger note text, with null counted as empty.
                val note = all.maxWith(compareBy({ it.noteAt }, { it.note ?: "" }))
                // A new bookmark gets id 0; an existing one keeps every main field except note,
                // noteAt and deviceId.
                val base = here ?: all.maxWith(compareBy({ it.at }, { it.positionMs })).copy(id = 0L)
                val seen = base.copy(note = note.note, noteAt = note.noteAt, deviceId = all.maxOf { it.deviceId })
                if (seen != here) seen else null
            }

        return Plan(progress, stops, bookmarks, readMarks, ownRatings)
    }

    /** Сливает шарные марки в основную и стирает их из шарной, отдавая число
     *  собранных; при нуле ничего не делает. */
    suspend fun run(remote: RemoteDao, db: SyncDb): Int {
        val src = Remote(
            remote.allProgressOnce(),
            remote.allStopsOnce(),
            remote.allBookmarksOnce(),
            remote.allReadMarksOnce(),
            remote.allOwnRatingsOnce(),
        )
        // With nothing collected, no transaction runs and nothing is deleted.
        if (src.size == 0) return 0

        // Shared rows are deleted only after the transaction returns; if it throws, they stay for
        // the next run.
        db.transaction(MarksMoveTransaction(db, src))
        remote.deleteAllMarks()
        return src.size
    }
}
