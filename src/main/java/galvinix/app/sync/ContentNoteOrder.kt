/*
 * Orders notes by uid only; notes sharing a uid compare equal.
 */
package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ContentNoteOrder : Comparator<SyncNote> {
    override fun compare(a: SyncNote, b: SyncNote) = compareValues(a.uid, b.uid)
}
