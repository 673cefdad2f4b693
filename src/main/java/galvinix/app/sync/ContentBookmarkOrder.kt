/*
 * Orders bookmarks by uid only; distinct bookmarks sharing a uid tie.
 */
package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ContentBookmarkOrder : Comparator<SyncBookmark> {
    override fun compare(a: SyncBookmark, b: SyncBookmark) = compareValues(a.uid, b.uid)
}
