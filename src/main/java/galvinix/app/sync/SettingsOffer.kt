/*
 * Data record of a device string, an optional change time and a differ value.
 */
package galvinix.app.sync

data class SettingsOffer(val device: String, val changedAt: Long?, val differ: Int,
)
