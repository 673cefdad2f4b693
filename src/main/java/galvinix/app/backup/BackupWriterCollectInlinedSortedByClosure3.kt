package galvinix.app.backup

import galvinix.app.data.ConfirmationEntity
import java.util.Comparator

class BackupWriterCollectInlinedSortedByClosure3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ConfirmationEntity).bookKey, (b as ConfirmationEntity).bookKey)
}
