package galvinix.app.backup

import java.util.Comparator

class BackupZipListedInlinedThenByDescendingClosure<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((b as BackupZip.Listed).file.name, (a as BackupZip.Listed).file.name)
    }
}
