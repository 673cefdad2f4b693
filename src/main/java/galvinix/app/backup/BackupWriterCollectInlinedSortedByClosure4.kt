package galvinix.app.backup

import galvinix.app.data.OwnRatingEntity
import java.util.Comparator

class BackupWriterCollectInlinedSortedByClosure4<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as OwnRatingEntity).bookKey, (b as OwnRatingEntity).bookKey)
}
