package galvinix.app.sync

class SyncMergeMergeSettingsInlinedSortedByClosure : Comparator<SyncSetting> {
    override fun compare(a: SyncSetting, b: SyncSetting) = compareValues(a.name, b.name)
}
