package galvinix.app.playback

/**
 * The user-selectable equalizer profiles, sampled at five band frequencies
 * (100 / 300 / 1000 / 3000 / 8000 Hz).
 *
 * A profile is a SHAPE (deviation from flat, dB), not a level: [curve]
 * shifts it so its loudest band sits at 0 before use.
 */
object Equalizer {

    /** Centre frequencies of the bands, Hz. */
    val BANDS_HZ = listOf(100, 300, 1_000, 3_000, 8_000)

    /** Peaking-EQ Q. */
    const val Q = 1.0

    /** Range every band gain is clamped to, dB. */
    const val MIN_DB = -12
    const val MAX_DB = 12

    /**
     * Null or unknown ids match no entry and return null.
     */
    fun profileOf(id: String?): EqProfile? = EqProfile.entries.find { it.id == id }

    /**
     * Which profile applies to a book. A per-book choice overrides the
     * global one; absent and unknown values mean the global default, and
     * an unknown global default means flat.
     */
    fun effective(bookChoice: String?, prefs: PlaybackPrefs): EqProfile =
        profileOf(bookChoice) ?: profileOf(prefs.equalizer) ?: EqProfile.FLAT

    /**
     * Gains to apply, shifted so the loudest band sits at 0 dB; every
     * result is non-positive.
     */
    fun curve(profile: EqProfile, customGains: List<Int>): List<Int> {
        // clampGains always returns one value per band, so max() never sees an empty list, even
        // when customGains is empty.
        val raw = clampGains(profile.gains ?: customGains)
        val peak = raw.max()
        // VOICE has a peak of 4, giving [-7, -5, -4, 0, -2]. After clamping, results lie in
        // -24..0.
        return raw.map { it - peak }
    }

    /** The profile's own gains, clamped but not normalised. */
    fun gainsOf(profile: EqProfile, customGains: List<Int>): List<Int> =
        clampGains(profile.gains ?: customGains)

    /** One gain per band, missing ones as 0, each clamped to [MIN_DB, MAX_DB]. */
    fun clampGains(gains: List<Int>): List<Int> =
        BANDS_HZ.indices.map { (gains.getOrNull(it) ?: 0).coerceIn(MIN_DB, MAX_DB) }
}
