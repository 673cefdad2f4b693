package galvinix.app.playback

import kotlinx.serialization.Serializable

/**
 * Persisted playback state: the defaults, display and player preferences.
 */
@Serializable
data class PlaybackPrefs(
    val defaultSpeed: Float = 1.0f,
    val skipSilence: Boolean = false,
    val boostDb: Int = 0,
    val skipBackSec: Int = 30,
    val skipForwardSec: Int = 30,
    val skip2Enabled: Boolean = false,
    val skip2BackSec: Int = 300,
    val skip2ForwardSec: Int = 300,
    val showIdentificationNotes: Boolean = false,
    val chaptersShown: Int = 0,
    val bookmarksShown: Int = 0,
    val bookmarksByDate: Boolean = false,
    val stopsShown: Int = 3,
    val notesShown: Int = 3,
    val bookQueue: List<String> = emptyList(),
    val queueSeries: Boolean = true,
    val stopDelaySec: Int = 30,
    val settleMin: Int = 5,
    val equalizer: String = EqProfile.FLAT.id,
    val customGains: List<Int> = List(Equalizer.BANDS_HZ.size) { 0 },
    val customName: String = "",
    val savedCurves: List<SavedCurve> = emptyList(),
    /** Left/right balance, 0 = centred. */
    val balance: Int = 0,
    val dailyGoalMin: Int = 0,
    val weeklyGoalMin: Int = 0,
    val goalReminder: Boolean = true,
    val goalReminderHour: Int = 20,

    /** Sleep-timer volume fade length (seconds). Default 30. */
    val sleepFadeSec: Int = 30,
    /** Shake-to-extend sleep timer: shake the phone to push it back. */
    val shakeToExtend: Boolean = true,
    /** Minutes a shake adds to the sleep timer. */
    val shakeAddsMin: Int = 5,

    /** Automatic night sleep window, from [nightFromMin] to [nightToMin],
     *  in minutes since midnight; the default window wraps midnight
     *  (22:00 -> 06:00). Off by default. */
    val nightSleep: Boolean = false,
    val nightFromMin: Int = 22 * 60,
    val nightToMin: Int = 6 * 60,
    /** Length (minutes) of the night sleep timer. */
    val nightSleepMin: Int = 30,
)
