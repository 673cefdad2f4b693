package galvinix.app.backup

import java.util.Comparator

class BackupWriterCollectInlinedSortedByClosure2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BackupDescriptionChoice).bookKey, (b as BackupDescriptionChoice).bookKey)
}
