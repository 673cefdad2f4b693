package galvinix.app.cast

import galvinix.app.playback.Equalizer
import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerPort

/**
 * A [PlayerPort] that plays on a remote speaker, with the files served by [server]. The speaker's
 * reports are only trusted while its current URL lies under the path our items were published at.
 */
class SpeakerPort(
  private val remote: RemoteSpeaker,
  private val server: MediaServer,
  private val openFile: (PlayerItem) -> MediaSource,
  private val openCover: (uri: String) -> ServedFile?,
  private val sink: SpeakerVolumeSink,
  private val events: SpeakerEvents,
) : PlayerPort {
  private val speakerVolume = SpeakerVolume()

  /** Where the items lie over there; null means the remote does not hold the current list. */
  private var base: String? = null

  private var itemCount = 0

  // A load was sent and the speaker does not report one of our URLs yet; commands wait until it does.
  private var loadPending = false

  /** A jump that arrived before the load was confirmed; only valid on top of [loadPending]. */
  private var seekPending = false
  /**
   * What the app asked for. isPlaying answers with it, and it is sent again once a pending load is
   * confirmed.
   */
  private var wantedPlaying = false
  private var wantedSpeed = 1f
  /**
   * Makes onEnded and onError fire only once per idle stretch. It is cleared when the speaker
   * plays again or a new load is confirmed.
   */
  private var idleTold = false
  /**
   * The last known place. It is answered while reports are not trusted, and is the target of a
   * deferred jump.
   */
  private var lastIndex = 0
  private var lastPosition = 0L

  /** What the app wants to be heard, applied on top of the speaker's own level. It starts at full. */
  private var appVolume = 1f

  /** Only kept; the speaker is told none of these. */
  override var skipSilence = false
  override var boostDb = 0
  override var equalizer: List<Int> = List(Equalizer.BANDS_HZ.size) { 0 }
  override var balance = 0

  /**
   * The place and play state are reset before the castability check, so even a rejected list
   * leaves the port paused at startIndex and startMs.
   */
  override fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long) {
    lastIndex = startIndex
    lastPosition = startMs
    wantedPlaying = false
    seekPending = false
    itemCount = items.size
    if (!CastRules.canCast(items)) {
      // Nothing the speaker can play: drop what it and the server hold.
      server.clear()
      remote.clear()
      base = null
      loadPending = false
      return
    }
    val served = items.map {
      ServedFile(CastRules.mimeType(it.extension)!!, openFile(it))
    }
    val published = server.publish(served, items.first().artworkUri?.let(openCover))
    // all files are served under one path; its prefix tells our items apart from anything else
    base = published.fileUrls.first().substringBeforeLast('/') + "/"
    // This is set before the load is sent, so commands issued from here on wait for the speaker to
    // report one of our URLs.
    loadPending = true
    remote.load(
      items.mapIndexed { i, it ->
        RemoteItem(
          url = published.fileUrls[i],
          mimeType = CastRules.mimeType(it.extension)!!,
          title = it.title,
          artist = it.artist,
          album = it.album,
          coverUrl = published.coverUrl,
        )
      },
      startIndex,
      startMs,
    )
  }

  override fun play() {
    wantedPlaying = true
    if (ready()) remote.play()
  }

  override fun pause() {
    wantedPlaying = false
    if (ready()) remote.pause()
  }

  override fun seekTo(index: Int, ms: Long) {
    lastIndex = index
    lastPosition = ms
    if (ready()) {
      remote.seekTo(index, ms)
    } else {
      // the jump can only be sent once the pending load is confirmed
      seekPending = loadPending
    }
  }

  override var speed: Float
    get() = wantedSpeed
    set(value) {
      wantedSpeed = value
      if (ready()) remote.setRate(value)
    }

  override var volume: Float
    get() = appVolume
    set(value) {
      appVolume = value.coerceIn(0f, 1f)
      // what the speaker plays at also depends on its own level
      speakerVolume.onAppVolume(appVolume)?.let(sink::set)
    }

  fun onRemoteUpdate() {
    if (!remote.connected) return
    val base = base ?: return
    // While a load is pending, reports are used only to confirm it, never to read idle or play
    // state.
    if (loadPending) {
      // The load counts as arrived only once the speaker reports one of our URLs.
      val ours = remote.currentUrl?.startsWith(base) == true
      if (!ours) return
      loadPending = false
      idleTold = false
      // Apply what was asked for while the load was pending.
      remote.setRate(wantedSpeed)
      if (seekPending) {
        remote.seekTo(lastIndex, lastPosition)
        seekPending = false
      }
      // This returns so that the confirming report is not also read as an external play change or
      // an idle state.
      if (wantedPlaying) remote.play() else remote.pause()
      return
    }
    if (!trusted()) return
    when (remote.idleReason) {
      // A finish before the last item is not the end of the list. With 3 items, only index 2 or
      // above counts.
      IdleReason.FINISHED -> if (remote.currentIndex >= itemCount - 1 && !idleTold) {
        idleTold = true
        wantedPlaying = false
        events.onEnded()
      }
      IdleReason.ERROR -> if (!idleTold) {
        idleTold = true
        wantedPlaying = false
        events.onError()
      }
      null -> {
        // Not idle: follow play state changes made on the speaker itself.
        idleTold = false
        // A mismatch here can only come from the speaker, since our own play and pause calls
        // update wantedPlaying first.
        if (remote.playWhenReady != wantedPlaying) {
          wantedPlaying = remote.playWhenReady
          events.onExternalPlaying(wantedPlaying)
        }
      }
    }
  }

  /** A volume level the speaker reported. */
  fun onSpeakerVolume(volume: Double) {
    speakerVolume.onReported(volume)?.let(sink::set)
  }

  /** Speaker level to put back, or null when the app volume is at full. */
  fun volumeToRestore(): Double? = speakerVolume.restoreValue()

  override val currentItemIndex: Int
    get() {
      refreshPlace()
      return lastIndex
    }

  override val positionMs: Long
    get() {
      refreshPlace()
      return lastPosition
    }

  override val isPlaying: Boolean get() = wantedPlaying

  private fun ready(): Boolean = base != null && !loadPending && remote.connected

  /**
   * base!! relies on ready() having checked that base is set.
   */
  private fun trusted(): Boolean = ready() && remote.currentUrl?.startsWith(base!!) == true

  /** Takes the speaker's index and position as the last place, but only while its reports are trusted. */
  private fun refreshPlace() {
    if (!trusted()) return
    // With itemCount 0 the range is 0..0, so the index is 0.
    lastIndex = remote.currentIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0))
    lastPosition = remote.positionMs.coerceAtLeast(0L)
  }
}
