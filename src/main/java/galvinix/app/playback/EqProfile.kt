package galvinix.app.playback

/**
 * Index i of gains is band i of Equalizer.BANDS_HZ.
 */
enum class EqProfile(val id: String, val gains: List<Int>?) {
    /** [100, 300, 1000, 3000, 8000] Hz, dB. */
    FLAT("flat", listOf(0, 0, 0, 0, 0)),
    VOICE("voice", listOf(-3, -1, 0, 4, 2)),
    OLD("old", listOf(-6, -2, 2, 4, -4)),
    LESS_BASS("less_bass", listOf(-8, -4, 0, 0, 0)),
    MORE_TREBLE("more_treble", listOf(0, 0, 0, 4, 6)),
    /** No fixed curve; the caller supplies custom gains. */
    CUSTOM("custom", null),
}
