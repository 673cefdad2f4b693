package galvinix.app.cast

/** A link to the speaker: its reported state and the commands it takes. */
interface RemoteSpeaker {
  val connected: Boolean
  val currentUrl: String?
  val currentIndex: Int
  val positionMs: Long
  val playWhenReady: Boolean
  /**
   * Null while the speaker is not idle; otherwise why it stopped.
   */
  val idleReason: IdleReason?

  fun load(items: List<RemoteItem>, startIndex: Int, startMs: Long)
  fun clear()
  fun play()
  fun pause()
  fun seekTo(index: Int, ms: Long)
  fun setRate(rate: Float)
}
