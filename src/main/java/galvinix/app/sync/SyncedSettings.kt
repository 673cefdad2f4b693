package galvinix.app.sync

/**
 * Settings keys that make up the synced book-reading experience: the settings that follow you
 * between the PC and the Android app, because they describe how you read a book rather than
 * which device you read it on.
 *
 * The two lists below are the device-local remainder, kept on only one platform.
 */
object SyncedSettings {

    /** Synced on both platforms — the book-reading experience. */
    val BOTH = listOf(
        "defaultSpeed", "boostDb",
        "skipBackSec", "skipForwardSec",
        "skip2Enabled", "skip2BackSec", "skip2ForwardSec",
        "showIdentificationNotes",
        "chaptersShown", "bookmarksShown", "stopsShown", "notesShown", "queueSeries", "stopDelaySec", "settleMin",
        "equalizer", "customGains", "customName", "savedCurves", "balance",
        "dailyGoalMin", "weeklyGoalMin", "goalReminder", "goalReminderHour",
        "sleepFadeSec", "nightSleep", "nightFromMin", "nightToMin", "nightSleepMin",
        "language", "searchRegion", "recentShown",
    )

    /** Phone-only — transport and layout affordances the PC does not have. */
    val ANDROID_ONLY = listOf(
        "skipSilence", "shakeToExtend", "shakeAddsMin", "phoneLayout", "tabletPortrait", "tabletLandscape",
    )

    /** PC-only — display & window affordances the phone does not have. */
    val DESKTOP_ONLY = listOf("wideLayout", "narrowLayout", "cardColumns", "theme", "sectionStyle", "onClose")

    /** The keys THIS platform syncs. Android exports [BOTH] + [ANDROID_ONLY], the PC [BOTH] + [DESKTOP_ONLY]. */
    fun of(p: SettingsProgram) = when (p) {
        // BOTH comes first in the result, and list concatenation keeps duplicates, so a key placed
        // in both lists would appear twice. The when has no else branch, so adding a
        // SettingsProgram value stops compilation until it gets its own list here.
        SettingsProgram.ANDROID -> BOTH + ANDROID_ONLY
        SettingsProgram.DESKTOP -> BOTH + DESKTOP_ONLY
    }
}
