/*
 * Orders settings by name alone; two settings with one name tie.
 */
package galvinix.app.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ContentSettingOrder : Comparator<SyncSetting> {
    override fun compare(a: SyncSetting, b: SyncSetting) = compareValues(a.name, b.name)
}
