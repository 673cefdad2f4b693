/*
 * Orders read marks by bookKey only; records sharing a bookKey tie.
 */
package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ContentReadMarkOrder : Comparator<SyncReadMark> {
    override fun compare(a: SyncReadMark, b: SyncReadMark) = compareValues(a.bookKey, b.bookKey)
}
