package galvinix.app.sync

class SyncMergeMergeInlinedSortedByClosure2 : Comparator<SyncDevice> {
    override fun compare(a: SyncDevice, b: SyncDevice) = compareValues(a.id, b.id)
}
