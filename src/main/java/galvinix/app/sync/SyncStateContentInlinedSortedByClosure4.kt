package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SyncStateContentInlinedSortedByClosure4<T> : Comparator<SyncSetting> {
    override fun compare(a: SyncSetting, b: SyncSetting) = compareValues(a.name, b.name)
}
