/*
 * Sorts by createdAt descending, e.g. 200 before 100; a missing meta counts as Long.MIN_VALUE, so
 * two without metadata compare equal.
 */
package galvinix.app.backup

import java.util.Comparator

/** Newest first; copies without metadata last. */
class ListedNewestFirst : Comparator<BackupZip.Listed> {
    override fun compare(a: BackupZip.Listed, b: BackupZip.Listed): Int {
        val bCreated: Long = b.meta?.createdAt ?: Long.MIN_VALUE
        val aCreated: Long = a.meta?.createdAt ?: Long.MIN_VALUE
        return compareValues(bCreated, aCreated)
    }
}
