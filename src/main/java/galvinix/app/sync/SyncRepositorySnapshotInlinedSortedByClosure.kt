package galvinix.app.sync

import kotlin.comparisons.compareValues

/** Ordnet Anmerkungen nach ihrer uid. */
class SyncRepositorySnapshotInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SyncNote).uid, (b as SyncNote).uid)
}
