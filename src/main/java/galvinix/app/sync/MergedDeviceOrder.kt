/*
 * Sorts SyncDevice values ascending by id; compareValues places any null ids first.
 */
package galvinix.app.sync

class MergedDeviceOrder : Comparator<SyncDevice> {
    override fun compare(a: SyncDevice, b: SyncDevice) = compareValues(a.id, b.id)
}
