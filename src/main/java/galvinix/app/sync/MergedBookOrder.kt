/*
 * Sorts SyncBook values ascending by bookKey; compareValues places any null keys first.
 */
package galvinix.app.sync

class MergedBookOrder : Comparator<SyncBook> {
    override fun compare(a: SyncBook, b: SyncBook) = compareValues(a.bookKey, b.bookKey)
}
