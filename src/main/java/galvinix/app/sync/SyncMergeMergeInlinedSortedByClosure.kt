package galvinix.app.sync

class SyncMergeMergeInlinedSortedByClosure : Comparator<SyncBook> {
    override fun compare(a: SyncBook, b: SyncBook) = compareValues(a.bookKey, b.bookKey)
}
