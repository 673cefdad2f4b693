package galvinix.app.backup

import galvinix.app.data.RatingEntity
import java.util.Comparator

class BackupWriterCollectInlinedSortedByClosure5<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as RatingEntity).bookKey, (b as RatingEntity).bookKey)
}
