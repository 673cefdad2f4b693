package galvinix.app.sync

import galvinix.app.ui.StatusBand
import galvinix.app.ui.TextSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Words for the last-sync status line and band.
 */
object SyncText {

    /**
     * The status line for [report]: any hard error on its own, otherwise when the
     * pass ran, the devices it met (with when each was written, if known), how many
     * lines changed, and any write problem or files it had to skip. [time] renders
     * the unix-millis `at`.
     */
    fun status(report: SyncReport?, t: TextSource, time: (Long) -> String): String {
        if (report == null) return t.text("sync_status_never")
        when (report.error) {
            SyncReport.Error.FOLDER -> return t.text("sync_status_folder")
            SyncReport.Error.LIBRARY -> return t.text("sync_status_library")
            SyncReport.Error.DAMAGED -> return t.text("sync_status_damaged_file")
            SyncReport.Error.NEWER -> return t.text("sync_status_newer_file")
            // WRITE and FAILED are not hard errors: they fall through so the line still reports
            // the time, devices and counts.
            SyncReport.Error.WRITE, SyncReport.Error.FAILED, null -> {}
        }
        // A failed pass with no positive timestamp has no time to render, so only the failure text
        // is shown.
        if (report.error == SyncReport.Error.FAILED && report.at <= 0L) {
            return t.text("sync_status_failed")
        }
        // Write times are matched to devices by index; a device past the end of `written`, or with
        // a null entry, shows its bare name.
        val devices = report.devices.mapIndexed { i, name ->
            report.written.getOrNull(i)?.let { t.text("sync_status_device_written", name, time(it)) } ?: name
        }
        val parts = buildList {
            if (report.error == SyncReport.Error.FAILED) add(t.text("sync_status_failed"))
            add(t.text("sync_status_at", time(report.at)))
            add(if (report.devices.isEmpty()) t.text("sync_status_alone")
            else t.text("sync_status_devices", devices.joinToString(", ")))
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            add(t.plural("sync_status_changed", report.changed, report.changed))
            if (report.error == SyncReport.Error.WRITE) add(t.text("sync_status_write"))
            if (report.damaged.isNotEmpty()) add(t.text("sync_status_skipped_damaged", report.damaged.joinToString(", ")))
            if (report.newer.isNotEmpty()) add(t.text("sync_status_skipped_newer", report.newer.joinToString(", ")))
            if (report.clockAhead.isNotEmpty()) add(t.text("sync_status_clock", report.clockAhead.joinToString(", ")))
        }
        return parts.joinToString(" ")
    }

    /**
     * The folded status band: a headline ("Synced 12 min ago", relative from [now]
     * so the same report ages as the clock passes), a "with <Device>" line beneath,
     * then the write/skipped-file warnings. "Never synced" and the hard failures
     * (folder, library, damaged or newer state file) give just the headline; the
     * hard failures and a failed pass are flagged. [time] dates a sync an hour or
     * more old.
     */
    fun band(report: SyncReport?, t: TextSource, now: Long, time: (Long) -> String): StatusBand {
        if (report == null) return StatusBand(t.text("sync_status_never"), "", false)
        val hard = when (report.error) {
            SyncReport.Error.FOLDER -> "sync_status_folder"
            SyncReport.Error.LIBRARY -> "sync_status_library"
            SyncReport.Error.DAMAGED -> "sync_status_damaged_file"
            SyncReport.Error.NEWER -> "sync_status_newer_file"
            SyncReport.Error.WRITE, SyncReport.Error.FAILED, null -> null
        }
        if (hard != null) return StatusBand(t.text(hard), "", true)
        val failed = report.error == SyncReport.Error.FAILED
        if (failed && report.at <= 0L) return StatusBand(t.text("sync_status_failed"), "", true)

        // Integer division truncates: 125000 ms gives 2 minutes. A timestamp ahead of `now` gives
        // a negative count, which reads as "just now".
        val agoMins = ((now - report.at) / 60000).toInt()
        val headline = when {
            // A failed pass keeps the failure headline, whatever its age, and is the only case
            // flagged below.
            failed -> t.text("sync_status_failed")
            agoMins < 1 -> t.text("sync_band_just_now")
            agoMins < 60 -> t.plural("sync_band_minutes", agoMins, agoMins)
            else -> t.text("sync_band_synced", time(report.at))
        }
        val with = when (report.devices.size) {
            0 -> t.text("sync_status_alone")
            1 -> t.text("sync_band_with", report.devices[0])
            else -> {
                // Three devices A, B, C give "A, B <and> C", with the joining word taken from the
                // text source.
                val list = report.devices.dropLast(1).joinToString(", ") + " " +
                    t.text("sync_band_and") + " " + report.devices.last()
                t.text("sync_band_with", list)
            }
        }
        val warnings = buildList {
            if (report.error == SyncReport.Error.WRITE) add(t.text("sync_status_write"))
            if (report.damaged.isNotEmpty()) add(t.text("sync_status_skipped_damaged", report.damaged.joinToString(", ")))
            if (report.newer.isNotEmpty()) add(t.text("sync_status_skipped_newer", report.newer.joinToString(", ")))
            if (report.clockAhead.isNotEmpty()) add(t.text("sync_status_clock", report.clockAhead.joinToString(", ")))
        }
        // The devices line and the warnings share one space-joined line under the headline.
        return StatusBand(headline, (listOf(with) + warnings).joinToString(" "), failed)
    }

    /**
     * The peer-adopt offer's hint: how many settings differ and, when their
     * timestamp is known, the date they last changed; year elided within this
     * year ("12 May", otherwise "12 May 2024"). [program] picks the desktop noun.
     */
    fun settingsOffer(
        offer: SettingsOffer, t: TextSource, program: SettingsProgram, now: Long,
        zone: ZoneId, locale: Locale,
    ): String {
        val differ = t.plural(
            if (program == SettingsProgram.DESKTOP) "desktop_sync_settings_differ" else "sync_settings_differ",
            offer.differ, offer.differ,
        )
        val changedAt = offer.changedAt ?: return differ
        val date = Instant.ofEpochMilli(changedAt).atZone(zone)
        val thisYear = Instant.ofEpochMilli(now).atZone(zone).year
        // Both years are taken in `zone`, so near New Year the zone decides whether the year is
        // shown.
        val pattern = if (date.year == thisYear) "d MMM" else "d MMM yyyy"
        val changed = DateTimeFormatter.ofPattern(pattern, locale).format(date)
        return t.text("sync_settings_changed", changed) + " · " + differ
    }
}
