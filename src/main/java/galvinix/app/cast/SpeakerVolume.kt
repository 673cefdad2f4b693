package galvinix.app.cast

import kotlin.math.abs

/**
 * Combines the app volume with the speaker's own level: the level the speaker reports is the base,
 * the app volume scales it down, and levels we sent are not taken as changes when they come back.
 */
class SpeakerVolume {
  /** The speaker's own level, before the app volume is applied. */
  private var base: Double? = null
  private var app = 1f

  /** Levels sent last, so their echoes are not taken for changes made on the speaker. */
  private val sent = ArrayDeque<Double>()

  /**
   * Set after sending the base back at full app volume. Reports are ignored until one comes within
   * tolerance of the base.
   */
  private var awaitingRestoreEcho = false

  /** Call on every report from the speaker; answers with a level to send there, if any. */
  fun onReported(speaker: Double): Double? {
    val base = base
    if (base == null) {
      // The first report is the base; scale it down if the app volume is below full.
      this.base = speaker
      // For example, a base of 0.8 with the app at 0.5 sends 0.4.
      return if (app < 1f) remember(speaker * app) else null
    }
    // After a restore, wait until the speaker reports the base again.
    if (awaitingRestoreEcho) {
      if (abs(speaker - base) < ECHO_TOLERANCE) awaitingRestoreEcho = false
      return null
    }
    // One of our own levels coming back, not a change made on the speaker.
    if (sent.any { abs(it - speaker) < ECHO_TOLERANCE }) return null
    if (app >= 1f) {
      // At full, the speaker's level is the base.
      this.base = speaker
    } else if (app > 0f) {
      // Otherwise derive the base from the scaled level; at zero it can't be derived.
      this.base = (speaker / app).coerceIn(0.0, 1.0)
    }
    return null
  }

  /** Reaction to the app volume; answers with a level to send to the speaker, if any. */
  fun onAppVolume(v: Float): Double? {
    val was = app
    app = v.coerceIn(0f, 1f)
    // Before the first report nothing is sent; that report then applies the app volume.
    val base = base ?: return null
    return when {
      app < 1f -> remember(base * app)
      was < 1f -> {
        awaitingRestoreEcho = true
        remember(base)
      }
      else -> null
    }
  }

  /** The base level to put back while the app volume is below full; null otherwise. */
  fun restoreValue(): Double? = if (app < 1f) base else null

  /** Notes a level sent to the speaker so its echo can be recognised. */
  private fun remember(out: Double): Double {
    sent.addLast(out)
    // Only the last 6 sent levels are kept, so older echoes count as changes again.
    while (sent.size > RECENT) sent.removeFirst()
    return out
  }

  private companion object {
    /** How close a report must be to a sent level to count as its echo. */
    const val ECHO_TOLERANCE = 0.005

    /** How many sent levels are kept. */
    const val RECENT = 6
  }
}
