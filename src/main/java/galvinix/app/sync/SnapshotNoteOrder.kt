package galvinix.app.sync

import kotlin.comparisons.compareValues

/** Ordnet Anmerkungen nach ihrer uid. */
class SnapshotNoteOrder : Comparator<SyncNote> {
    /**
     * Ties on uid compare 0, so a stable sort keeps input order.
     */
    override fun compare(a: SyncNote, b: SyncNote): Int = compareValues(a.uid, b.uid)
}
