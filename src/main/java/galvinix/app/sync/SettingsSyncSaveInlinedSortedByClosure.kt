package galvinix.app.sync

class SettingsSyncSaveInlinedSortedByClosure<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as SyncSetting).name,
            (b as SyncSetting).name
        )
    }
}
