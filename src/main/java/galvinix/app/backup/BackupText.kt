package galvinix.app.backup

import galvinix.app.ui.StatusBand
import galvinix.app.ui.TextSource
import java.time.DayOfWeek
import java.util.Locale

/**
 * The words around the backup screen's status, plan, rows and receipts.
 *
 * Everything the words depend on (the time, the clock, the day name, this device) is
 * passed in. [planPieces] keeps the day and clock apart from the sentence so the screen
 * can show them as fields.
 */
object BackupText {

    /** The status band: never backed up, failed, or when the last backup was and what it held. */
    fun band(status: BackupStatus?, t: TextSource, time: (Long) -> String): StatusBand =
        when {
            status == null -> StatusBand(t.text("backup_status_never"), "", false)
            !status.ok -> {
                // Only a failed status shows its error flag, and a missing folder gets its own
                // wording apart from other failures.
                val key = if (status.noFolder) "backup_status_no_folder"
                else "backup_status_failed"
                StatusBand(t.text(key, time(status.at)), "", true)
            }
            else -> {
                val counts = status.counts
                val detail = when {
                    // A successful status with no counts still shows its time, just with an empty
                    // detail line.
                    counts == null -> ""
                    // Notes are named only when there are some, so the usual line leaves them out.
                    counts.notes > 0 ->
                        t.text(
                            "backup_counts_notes",
                            counts.covers, counts.descriptions, counts.picks,
                            counts.stars, counts.notes,
                        )
                    else ->
                        t.text(
                            "backup_counts",
                            counts.covers, counts.descriptions, counts.picks,
                            counts.stars,
                        )
                }
                StatusBand(t.text("backup_status_at", time(status.at)), detail, false)
            }
        }

    /** A schedule written down, the day and the clock taken as the user set them. */
    fun plan(plan: BackupPlan, t: TextSource, clock: (Int) -> String, dayName: (DayOfWeek) -> String): String =
        when (plan.kind) {
            BackupPlan.Kind.OFF -> t.text("backup_plan_off")
            BackupPlan.Kind.DAILY -> t.text("backup_plan_daily", clock(plan.minute))
            BackupPlan.Kind.WEEKLY -> t.text(
                "backup_plan_weekly",
                dayName(plan.day),
                clock(plan.minute),
            )
        }

    /**
    * The plan sentence as pieces a screen sets back together with actual fields: the
    * clock is a field there, not text here, and has to stay one.
    */
    fun planPieces(kind: BackupPlan.Kind, t: TextSource): List<Piece> {
        val template = when (kind) {
            BackupPlan.Kind.OFF -> t.text("backup_plan_off")
            // The markers go in as format arguments, so the template decides where the fields sit
            // and in what order.
            BackupPlan.Kind.DAILY -> t.text("backup_plan_daily", CLOCK)
            BackupPlan.Kind.WEEKLY -> t.text("backup_plan_weekly", DAY, CLOCK)
        }
        val pieces = mutableListOf<Piece>()
        val words = StringBuilder()
        // DAY and CLOCK are one character each, so a per-character scan finds them; any such
        // character already in the template's own text would be taken for a field too.
        for (ch in template) {
            val field = when (ch.toString()) {
                DAY -> Piece.Day
                CLOCK -> Piece.Clock
                else -> null
            }
            if (field == null) {
                words.append(ch)
            } else {
                // Two fields side by side give no empty Words piece between them.
                if (words.isNotEmpty()) {
                    pieces += Piece.Words(words.toString())
                    words.setLength(0)
                }
                pieces += field
            }
        }
        // Trailing words are flushed here. A template with no fields comes back as a single Words
        // piece, and an empty template as an empty list.
        if (words.isNotEmpty()) pieces += Piece.Words(words.toString())
        return pieces
    }

    /** One part of the plan sentence: words, or the weekday, or the clock. */
    sealed interface Piece {
        data class Words(val text: String) : Piece
        object Day : Piece
        object Clock : Piece
    }

    /** A listed copy: when it was made, and its device, version, size and kind. */
    fun row(
        meta: BackupMeta?, file: BackupFile,
        thisDevice: String, t: TextSource,
        time: (Long) -> String, locale: Locale,
    ): Pair<String, String> {
        // Without metadata the row can only show that it is damaged, with the file name as its
        // detail.
        if (meta == null) return t.text("backup_row_damaged") to file.name
        // Copies are told apart by device id, so two devices with the same name still count as
        // different.
        val them = meta.deviceId != thisDevice
        // Another device goes by its name; this one by what kind of device it is.
        val device = when {
            them -> meta.deviceName
            meta.program == "android" -> t.text("backup_device_phone")
            else -> t.text("backup_device_computer")
        }
        val kind = when (meta.kind) {
            BackupKind.HAND -> "backup_kind_hand"
            BackupKind.SCHEDULED -> "backup_kind_scheduled"
            BackupKind.BEFORE_LOAD -> "backup_kind_before_load"
        }
        return time(meta.createdAt) to listOf(
            device, meta.appVersion, size(file.size, t, locale), t.text(kind),
        ).joinToString(" · ")
    }

    /**
    * What to tell of the copy being offered: which device, which program and version,
    * and when it was made.
    */
    fun origin(
        meta: BackupMeta,
        thisDevice: String,
        t: TextSource,
        time: (Long) -> String,
    ): Pair<String, String> {
        val from = when {
            meta.deviceId != thisDevice -> t.text("backup_preview_from", meta.deviceName)
            meta.program == "android" -> t.text("backup_from_this_phone")
            else -> t.text("backup_from_this_computer")
        }
        val program = t.text(
            if (meta.program == "android") "backup_program_android"
            else "backup_program_desktop",
        )
        return from to listOf(program, meta.appVersion, time(meta.createdAt))
            .joinToString(" · ")
    }

    /** How big a copy is, in MB from about one MB up, otherwise in KB (at least 1). */
    private fun size(bytes: Long, t: TextSource, locale: Locale): String {
        // 1,048,576 is 1024 × 1024, so sizes count in binary megabytes.
        val mb = bytes / 1_048_576.0
        // From 0.95 MB up the size is shown in MB, so 1,000,000 bytes (about 0.954 MB) reads
        // "1.0". Below that it is shown in KB, at most about 973, and never under 1, even for zero
        // bytes.
        return if (mb >= 0.95) t.text("backup_size_mb", String.format(locale, "%.1f", mb))
        else t.text("backup_size_kb", Math.max(1L, Math.round(bytes / 1024.0)))
    }

    /** How many copies a strategy keeps, worded for the settings row and its picker. */
    fun keep(n: Int, t: TextSource): String =
        if (n <= 0) t.text("backup_keep_all") else t.plural("backup_keep_last", n, n)

    fun keepChoice(n: Int, t: TextSource): String =
        if (n <= 0) t.text("backup_keep_choice_all") else n.toString()

    /** The backup folder, for the settings rows: named, none chosen, or the library's own. */
    fun folder(defaultInSync: Boolean, label: String, t: TextSource): String = when {
        // A blank label means no folder, even when defaultInSync is set.
        label.isBlank() -> t.text("backup_folder_none")
        defaultInSync -> t.text("backup_folder_in_sync", label)
        else -> label
    }

    /** What a load has restored: only the counts above zero, each with its words. */
    fun result(outcome: LoadOutcome, t: TextSource): List<Pair<String, Int>> =
        listOf(
            "backup_result_covers" to outcome.covers,
            "backup_result_descriptions" to outcome.descriptions,
            "backup_result_picks" to outcome.picks,
            "backup_result_stars" to outcome.stars,
            "backup_result_notes" to outcome.notes,
            "backup_result_kept" to outcome.keptForMissing,
        ).filter { it.second > 0 }.map { (key, n) -> t.text(key) to n }

    /** The receipt after a save. */
    fun saved(result: BackupResult, t: TextSource, locale: Locale): String = when (result) {
        is BackupResult.Saved -> t.text(
            "backup_saved",
            t.plural("library_count", result.counts.books, result.counts.books),
            size(result.size, t, locale),
        )
        BackupResult.Skipped -> t.text("backup_skipped")
        BackupResult.NoFolder -> t.text("backup_no_folder")
        BackupResult.Failed -> t.text("backup_failed")
    }

    /** Why a copy was refused, as title and text. Null = loaded. */
    fun refusal(result: LoadResult, thisVersion: String, t: TextSource): Pair<String, String>? =
        when (result) {
            is LoadResult.Loaded -> null
            is LoadResult.Newer -> t.text("backup_newer_title") to
                t.text("backup_newer_text", result.meta.appVersion, thisVersion)
            LoadResult.Damaged -> t.text("backup_damaged_title") to t.text("backup_damaged_text")
            // This shares its title with Failed and differs only in the text.
            LoadResult.NotBackedUp -> t.text("backup_load_failed_title") to
                t.text("backup_not_backed_up")
            LoadResult.Failed -> t.text("backup_load_failed_title") to t.text("backup_load_failed")
        }

    /** The books a load could not place, with their folders if known; null when none. */
    fun missing(books: Int, folders: List<String>, t: TextSource): String? =
        if (books <= 0) null
        else if (folders.isEmpty()) t.plural("backup_missing_nofolder", books, books)
        else t.plural("backup_missing", books, books, folders.joinToString(", "))

    /**
     * These stand in for the day and the clock while the sentence is split.
     */
    private const val DAY = "\u0001"
    private const val CLOCK = "\u0002"
}
