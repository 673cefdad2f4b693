package galvinix.app.cast

/** What the speaker says about itself back to us. */
interface SpeakerEvents {
  /** A play state change nobody on our side asked for. */
  fun onExternalPlaying(playing: Boolean)

  /**
   * Sent only once per idle stretch, and only after the last item finished.
   */
  fun onEnded()

  fun onError()
}
