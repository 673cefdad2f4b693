/*
 * Orders progress records by bookKey only; a shared bookKey returns zero.
 */
package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ContentProgressOrder : Comparator<SyncProgress> {
    override fun compare(a: SyncProgress, b: SyncProgress) = compareValues(a.bookKey, b.bookKey)
}
