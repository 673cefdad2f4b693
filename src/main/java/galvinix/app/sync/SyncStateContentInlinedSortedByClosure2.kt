package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SyncStateContentInlinedSortedByClosure2<T> : Comparator<SyncReadMark> {
    override fun compare(a: SyncReadMark, b: SyncReadMark) = compareValues(a.bookKey, b.bookKey)
}
