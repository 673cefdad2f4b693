package galvinix.app.cast

/** Sets the volume on the speaker. */
interface SpeakerVolumeSink {
  /**
   * Levels sent here come back as reports, and SpeakerVolume ignores them as echoes.
   */
  fun set(volume: Double)
}
