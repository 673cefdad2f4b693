package galvinix.app.backup

import java.util.Comparator

class BackupWriterCollectInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BackupCoverChoice).bookKey, (b as BackupCoverChoice).bookKey)
}
