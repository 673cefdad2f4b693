/*
 * Sorts SyncSetting values ascending by name; compareValues places any null names first.
 */
package galvinix.app.sync

class MergedSettingOrder : Comparator<SyncSetting> {
    override fun compare(a: SyncSetting, b: SyncSetting) = compareValues(a.name, b.name)
}
