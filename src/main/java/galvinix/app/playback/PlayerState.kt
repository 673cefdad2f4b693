package galvinix.app.playback

import galvinix.app.data.PlayableChapter
import galvinix.app.library.LibraryId

/** What the UI needs to show the player. */
data class PlayerState(
    val bookKey: String? = null,
    /** Where this book came from. */
    val library: LibraryId = LibraryId.LOCAL,
    val title: String = "",
    val authors: String = "",
    val coverUri: String? = null,
    val chapters: List<PlayableChapter> = emptyList(),
    val chapterIndex: Int = 0,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val speed: Float = 1f,
    val skipSilence: Boolean = false,
    /** Extra gain in dB; 0 is unity. */
    val boostDb: Int = 0,
    /** The equalizer profile picked, if any. */
    val equalizerChoice: String? = null,
    /** The equalizer profile in effect; flat when none was saved. */
    val equalizer: String = EqProfile.FLAT.id,
    val volumePercent: Int = 100,
    /** Time left on the sleep timer; null when it is off. */
    val sleepRemainingMs: Long? = null,
    /** Listening for the shake gesture. */
    val shakeListening: Boolean = false,
    val nightOn: Boolean = false,
    /** Distinct from [nightOn]. */
    val nightWaiting: Boolean = false,
    /** The sleep timer follows the night mode instead of its own clock. */
    val sleepByNight: Boolean = false,
    /** What would play next. */
    val upNext: UpNext? = null,
    val followingEnd: Boolean = false,
    val error: String? = null,
    val notice: PlayerNotice? = null,
) {
    /**
     * Null when chapters is empty or chapterIndex is out of range, as with the defaults; getOrNull
     * never throws. It is recomputed on each read, so a copy with a new chapterIndex needs no
     * other field updated.
     */
    val chapter: PlayableChapter? get() = chapters.getOrNull(chapterIndex)
}
