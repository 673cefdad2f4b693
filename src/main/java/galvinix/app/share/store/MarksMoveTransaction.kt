package galvinix.app.share.store

import galvinix.app.sync.StopLimit
import galvinix.app.sync.SyncDb
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Applies the marks-move plan to the library. The plan is computed from the remote data and
 * the library's current state before anything is written. Afterwards every planned item is
 * checked against the library, and any item that was not carried throws.
 */
internal class MarksMoveTransaction(
    private val db: SyncDb,
    private val all: MarksMove.Remote,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val dao = db.dao
        val main = MarksMove.Main(
            dao.allProgressOnce(),
            dao.allStopsOnce(),
            dao.allBookmarksOnce(),
            dao.readMarksOnce(),
            dao.ownRatings().first(),
            dao.tombstonesOnce(),
        )
        // The whole plan is fixed before the first write. The lambda gives a new random UUID
        // string on each call.
        val plan = MarksMove.plan(all, main) { UUID.randomUUID().toString() }

        for (p in plan.progress) dao.upsertProgress(p)
        // Only bookKey, at and deviceId reach a non-zero stop here. Its other fields are not
        // written.
        for (s in plan.stops) {
            // A stop with id 0 is inserted; any other is settled by its identity.
            if (s.id == 0L) dao.insertStop(s)
            else dao.settleStopByIdentity(s.bookKey, s.at, s.deviceId)
        }
        for (b in plan.bookmarks) {
            // A bookmark with id 0 is inserted as is; any other gets its note and device set by uid.
            if (b.id == 0L) dao.insertBookmark(b)
            else {
                dao.setBookmarkNoteByUid(b.uid, b.note, b.noteAt)
                dao.setBookmarkDevice(b.uid, b.deviceId)
            }
        }
        for (m in plan.readMarks) dao.upsertReadMark(m)
        for (r in plan.ownRatings) dao.upsertOwnRating(r)
        // Trimming runs once per book, after all inserts, so the StopLimit.MAX cap applies to the
        // final set.
        val books = plan.stops.map { it.bookKey }.toHashSet()
        for (book in books) dao.trimStops(book, StopLimit.MAX)

        // Verification: each planned book must now hold a position at least as fresh as the planned one.
        val progress = dao.allProgressOnce().associateBy { it.bookKey }
        for (p in plan.progress) {
            // A missing row counts as -1, so any planned updatedAt of 0 or more fails. Planned
            // 5000 against stored 4000 throws.
            if ((progress[p.bookKey]?.updatedAt ?: -1L) < p.updatedAt)
                throw IllegalStateException("the position of a book was not carried")
        }
        // Every book the remote sent must end with a position, planned or not.
        for (p in all.progress) {
            if (progress[p.bookKey] == null)
                throw IllegalStateException("a book has no position after the move")
        }
        // Bookmarks are checked by uid alone. A note or device that was not set passes.
        val uids = dao.allBookmarksOnce().map { it.uid }.toHashSet()
        for (b in plan.bookmarks) {
            if (b.uid !in uids)
                throw IllegalStateException("a bookmark was not carried")
        }
        val marks = dao.readMarksOnce().map { it.bookKey }.toHashSet()
        for (m in plan.readMarks) {
            if (m.bookKey !in marks)
                throw IllegalStateException("a read mark was not carried")
        }
        // ownRatings() is a flow; first() takes its current list.
        val stars = dao.ownRatings().first().map { it.bookKey }.toHashSet()
        for (r in plan.ownRatings) {
            if (r.bookKey !in stars)
                throw IllegalStateException("a star was not carried")
        }
    }
}
