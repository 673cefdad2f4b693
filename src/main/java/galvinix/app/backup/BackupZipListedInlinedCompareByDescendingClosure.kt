package galvinix.app.backup

import java.util.Comparator

/** Newest first; copies without metadata last. */
class BackupZipListedInlinedCompareByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val bCreated: Long = (b as BackupZip.Listed).meta?.createdAt ?: Long.MIN_VALUE
        val aCreated: Long = (a as BackupZip.Listed).meta?.createdAt ?: Long.MIN_VALUE
        return compareValues(bCreated, aCreated)
    }
}
