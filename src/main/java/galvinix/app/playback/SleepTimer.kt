package galvinix.app.playback

/**
 * The sleep timer as pure logic — both a duration countdown and "until end of
 * chapter" hang off the same clock, and the volume fade ramps to silence in the
 * last [fadeMs]. [state] gives everything a UI or player needs in one call.
 */
class SleepTimer(
    private val clock: () -> Long,
    private val fadeMs: () -> Long = { DEFAULT_FADE_MS },
) {
    data class State(val remainingMs: Long, val fading: Boolean, val fired: Boolean, val volume: Float)

    private var endAt: Long? = null
    private var durationMs: Long = 0

    private var chapterMode = false
    private var chapterEndMs = 0L
    private var chapterExtraMs = 0L
    private var chapterEndedAt: Long? = null

    val isActive: Boolean get() = endAt != null || chapterMode
    val untilChapterEnd: Boolean get() = chapterMode

    fun start(durationMin: Int) {
        durationMs = durationMin * 60_000L
        endAt = clock() + durationMs
        chapterMode = false
        chapterExtraMs = 0L
        chapterEndedAt = null
    }

    /** Stop at the end of the current chapter instead of after a duration. */
    fun startUntilChapterEnd(chapterEndMs: Long) {
        chapterMode = true
        this.chapterEndMs = chapterEndMs
        endAt = null
        chapterExtraMs = 0L
        chapterEndedAt = null
    }

    fun extend() {
        // In duration mode this adds the original duration again, e.g. start(20) then extend()
        // gives 20 more minutes.
        if (chapterMode) chapterExtraMs += EXTEND_CHAPTER_MS
        else endAt?.let { endAt = it + durationMs }
    }

    fun add(minutes: Int) = addMs(minutes * 60_000L)

    /** Push the stop out by an arbitrary span. */
    fun addMs(ms: Long) {
        if (chapterMode) chapterExtraMs += ms else endAt?.let { endAt = it + ms }
    }

    fun cancel() {
        endAt = null
        chapterMode = false
        chapterExtraMs = 0L
        chapterEndedAt = null
    }

    /** The timer's current state, or null if nothing is set. */
    fun state(positionMs: Long): State? {
        val remaining: Long = when {
            // Duration mode counts down on the clock alone, so positionMs is ignored here.
            endAt != null -> endAt!! - clock()
            !chapterMode -> return null
            else -> {
                val toEnd = chapterEndMs - positionMs
                // Before the chapter ends the extra time is simply added on, and the end stamp is
                // cleared so a seek back before the end restarts the grace period.
                if (toEnd > 0) { chapterEndedAt = null; toEnd + chapterExtraMs }
                else {
                    // The first call after the chapter end stamps that moment; the extra time then
                    // runs down on the clock. With no extension, remaining is 0, so it fires at
                    // once.
                    val ended = chapterEndedAt ?: clock().also { chapterEndedAt = it }
                    chapterExtraMs - (clock() - ended)
                }
            }
        }
        val fired = remaining <= 0
        // At least 1 ms so a zero or negative fade can't divide by zero.
        val fade = fadeMs().coerceAtLeast(1L)
        val fading = remaining <= fade
        val volume = when {
            fired -> 0f
            // Linear ramp, e.g. fade 30_000 and 12_000 remaining gives volume 0.4.
            fading -> (remaining.toFloat() / fade).coerceIn(0f, 1f)
            else -> 1f
        }
        // Only the reported remaining is clamped; fired and fading use the raw value.
        return State(remaining.coerceAtLeast(0), fading, fired, volume)
    }

    companion object {
        const val DEFAULT_FADE_MS = 30_000L
        const val EXTEND_CHAPTER_MS = 5 * 60_000L
    }
}
