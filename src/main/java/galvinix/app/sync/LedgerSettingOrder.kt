/*
 * Orders sync settings by their names in ascending natural order.
 */
package galvinix.app.sync

class LedgerSettingOrder : Comparator<SyncSetting> {
    override fun compare(a: SyncSetting, b: SyncSetting): Int {
        return compareValues(
            a.name,
            b.name
        )
    }
}
