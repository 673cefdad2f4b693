package galvinix.app.playback

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * The software equaliser: five peaking biquads in series, applied to
 * interleaved float frames.
 */
class EqFilter(private val sampleRate: Int, private val channels: Int) {

    /** b0,b1,b2 and a1,a2, all divided by a0. */
    private class Coefficients(
        val b0: Double, val b1: Double, val b2: Double,
        val a1: Double, val a2: Double,
    )

    // Replaced whole by setCurve; process reads the reference once per block,
    // so it never sees a half-written set.
    @Volatile private var bands: List<Coefficients?> = Equalizer.BANDS_HZ.map { null }

    /** Per-band, per-channel transposed direct-form-II state (two taps each). */
    private val state = Array(Equalizer.BANDS_HZ.size) { Array(channels) { DoubleArray(2) } }

    val isFlat: Boolean get() = bands.all { it == null }

    /** Recomputes the band coefficients; a band that switches on starts from
     *  cleared state. */
    fun setCurve(gainsDb: List<Int>) {
        val before = bands
        val fresh = Equalizer.BANDS_HZ.mapIndexed { i, hz ->
            peaking(hz.toDouble(), gainsDb.getOrNull(i) ?: 0)
        }
        for (i in fresh.indices) {
            // A band that is off keeps the taps from when it last ran, because process skips it;
            // clearing them stops stale output from leaking in. Bands that were already on keep
            // their state across the change.
            if (before[i] == null && fresh[i] != null) state[i].forEach { it.fill(0.0) }
        }
        bands = fresh
    }

    /** RBJ cookbook peaking EQ, Q 1. Null when the band is at 0 dB or at or
     *  above the Nyquist frequency. */
    private fun peaking(hz: Double, db: Int): Coefficients? {
        // For example, the 8000 Hz band is dropped at a 16000 Hz sample rate.
        if (db == 0 || hz >= sampleRate / 2.0) return null
        // The amplitude uses dB/40 rather than dB/20 because a peaking filter splits the gain
        // between numerator and denominator: +6 dB gives a ≈ 1.41.
        val a = 10.0.pow(db / 40.0)
        val w0 = 2.0 * PI * hz / sampleRate
        val alpha = sin(w0) / (2.0 * Equalizer.Q)
        val a0 = 1.0 + alpha / a
        return Coefficients(
            b0 = (1.0 + alpha * a) / a0,
            b1 = -2.0 * cos(w0) / a0,
            b2 = (1.0 - alpha * a) / a0,
            a1 = -2.0 * cos(w0) / a0,
            a2 = (1.0 - alpha / a) / a0,
        )
    }

    /** Filter interleaved float frames IN PLACE, channel by channel. */
    fun process(samples: FloatArray, frames: Int) {
        // Reads the volatile reference once, so a whole block uses one coefficient set.
        val current = bands
        if (current.all { it == null }) return
        for (band in current.indices) {
            val c = current[band] ?: continue
            for (ch in 0 until channels) {
                val z = state[band][ch]
                var z1 = z[0]
                var z2 = z[1]
                // Samples for channel ch are at ch, ch+channels, and so on, so samples must hold
                // at least frames * channels values.
                var idx = ch
                repeat(frames) {
                    val x = samples[idx].toDouble()
                    val y = c.b0 * x + z1
                    z1 = c.b1 * x - c.a1 * y + z2
                    z2 = c.b2 * x - c.a2 * y
                    samples[idx] = y.toFloat()
                    idx += channels
                }
                // The taps are kept in locals during the loop and stored back for the next block.
                z[0] = z1
                z[1] = z2
            }
        }
    }
}
