package galvinix.app.playback

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.ChapterList
import galvinix.app.data.PlayableChapter
import galvinix.app.data.ProgressEntity
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Playback policy: drives the [PlayerPort], keeps the observable [PlayerState]
 * and emits [PlayerEvent]s.
 */
class PlayerController(
    private val port: PlayerPort,
    private val stores: (LibraryId) -> PlayerStore?,
    private val prefs: () -> PlaybackPrefs,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val writeScope: CoroutineScope = scope,
    private val held: (LibraryId) -> PlayerNotice? = PlayerControllerHeldClosure,
    private val minuteOfDay: () -> Int = PlayerControllerMinuteOfDayClosure(NightSchedule),
    private val nextBook: suspend (LibraryId, BookEntity) -> BookQueue.Pick? = PlayerControllerNextBookClosure(),
    private val queueStarted: (BookRef) -> Unit = {},
    // Stores a boost the user chose for playback.
    private val saveBoost: (Int) -> Unit = {},
) {
    companion object {
        /** Lowest speed offered. */
        const val MIN_SPEED = 0.5f

        /** Highest speed offered. */
        const val MAX_SPEED = 2.0f

        /** How high the boost may go, in dB. */
        const val MAX_BOOST_DB = 15

        /** How many of our own boost changes are remembered. */
        private const val OWN_BOOSTS = 32

        /**
         * Forced saves ignore this interval.
         */
        const val SAVE_INTERVAL_MS = 5_000L

        /** Whether playback counts as finished: within the last second of a non-empty book. */
        fun isFinished(positionMs: Long, durationMs: Long): Boolean = durationMs > 0 && positionMs >= durationMs - 1_000
    }

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    // tryEmit never suspends; once 64 events wait on a slow collector, further events are dropped.
    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()

    val sleepTimer = SleepTimer(clock) { sleepFadeMs() }

    /// Optional session recorder. It is only told about what already happened.
    var trace: SmartTrace? = null

    private var book: BookWithFiles? = null

    // The store of the library the open book belongs to.
    private var store: PlayerStore? = null
    private var library = LibraryId.LOCAL
    private var files: List<AudioFileEntity> = emptyList()
    private var chapters: List<PlayableChapter> = emptyList()

    /// The title shown for each file's item in the port.
    private var titles: MutableList<String> = mutableListOf()

    private var pausedAt: Long? = null
    /// Whether the pause was caused by losing audio focus.
    private var pausedByFocusLoss = false
    private var lastSaveAt = 0L
    private var progress: ProgressEntity? = null
    // Kept across books and after unload.
    private var volumePercent = 100

    /// The book that follows once the current one has ended, while its countdown runs.
    private var upNext: UpNext? = null
    // True while a next-book lookup is running.
    private var lookingUp = false

    /// Whether the next book is being opened.
    private var openingNext = false

    /// Whether night began while the next book was being looked up or counted down.
    private var nightInCountdown = false

    /// Bumped whenever a pending next-book lookup stops being wanted, so a late answer is ignored.
    private var upNextEpoch = 0

    /// The item retitled with an arrow to the next book, and its original title.
    private var arrowed: Pair<Int, String>? = null
    // Set when the until-chapter timer fired, and cleared on every start.
    private var endedByChapterTimer = false

    /// The boost from the preferences, as last seen.
    private var storedBoost = 0

    /// Boosts we set ourselves that the preferences have not reflected yet, oldest first.
    private val ownBoosts = ArrayDeque<Int>()

    /// Whether the running sleep timer was started by the night schedule.
    private var sleepByNight = false

    /// Whether it was night at the previous tick; null before the first tick.
    private var wasNight: Boolean? = null

    // A stored 5 gives 10,000 ms, and 300 gives 120,000 ms.
    private fun sleepFadeMs(): Long = prefs().sleepFadeSec.coerceIn(10, 120) * 1000L

    fun load(ref: BookRef, autoPlay: Boolean = false, startAtMs: Long? = null) {
        cancelUpNext()
        open(ref, autoPlay, startAtMs, followOn = false, nightBegan = false)
    }

    private fun open(ref: BookRef, autoPlay: Boolean, startAtMs: Long?, followOn: Boolean, nightBegan: Boolean) {
        scope.launch {
            val from = stores(ref.library) ?: return@launch nextNotOpened(followOn)
            // A missing store or book only clears the opening state of a following book.
            val b = from.bookOnce(ref.key) ?: return@launch nextNotOpened(followOn)
            val p = from.progressOnce(ref.key)

            // A book opened after the previous one ended was already saved when it stopped.
            if (!followOn) saveNow(force = true)

            if (port.isPlaying) port.pause()

            store = from
            library = ref.library
            book = b
            files = b.orderedFiles
            chapters = ChapterList.of(b)
            // A saved speed outside the offered range is clamped, and the progress record is kept
            // in memory only.
            progress = p?.let { if (it.speed != null && (it.speed !in MIN_SPEED..MAX_SPEED)) it.copy(speed = it.speed.coerceIn(MIN_SPEED, MAX_SPEED)) else it }

            // A finished book that follows another starts from the beginning.
            val startMs = (startAtMs ?: (if (followOn && p?.finished == true) null else p?.positionMs) ?: 0L)
                .coerceIn(0, durationMs())
            endedByChapterTimer = false
            val (index, offset) = locate(startMs)

            val author = b.book.authorList.joinToString(", ")
            val first = chapters.getOrNull(ChapterList.indexAt(chapters, startMs))
            val items = files.mapIndexed { i, f ->
                // A file may hold several chapters; the starting file is named after the chapter being started.
                val title = first?.takeIf { i == index && it.fileIndex == i }?.title
                    ?: chapters.firstOrNull { it.fileIndex == i }?.title
                    // Without chapters, the file's own title or its name.
                    ?: f.title ?: f.fileName
                // The extension is lowercased, and empty when the name has no dot.
                PlayerItem(f.uri, title, author, b.book.title, b.book.coverUri, f.fileName.substringAfterLast('.', "").lowercase())
            }
            port.setItems(items, index, offset)
            // Titles mirror the port items by index, so retitle calls stay in step.
            titles = items.map { it.title }.toMutableList()

            // The book's own speed, otherwise the default.
            port.speed = (if (p?.speed != null) p.speed else prefs().defaultSpeed).coerceIn(MIN_SPEED, MAX_SPEED)
            port.skipSilence = prefs().skipSilence
            storedBoost = prefs().boostDb.coerceIn(0, MAX_BOOST_DB)
            // Our latest own boost wins over the stored one.
            port.boostDb = ownBoosts.lastOrNull() ?: storedBoost
            port.equalizer = curve()
            port.balance = Balance.clamp(prefs().balance)
            // An explicit start position gets no smart rewind; otherwise rewind from when it was last played.
            pausedAt = if (startAtMs != null) null else p?.lastPlayedAt ?: p?.updatedAt
            pausedByFocusLoss = false
            // Restarts the periodic save interval from the load.
            lastSaveAt = clock()

            _state.value = PlayerState(
                bookKey = ref.key,
                library = ref.library,
                title = b.book.title,
                authors = author,
                coverUri = b.book.coverUri,
                chapters = chapters,
                chapterIndex = ChapterList.indexAt(chapters, startMs),
                positionMs = startMs,
                durationMs = durationMs(),
                isPlaying = false,
                speed = port.speed,
                skipSilence = port.skipSilence,
                boostDb = port.boostDb,
                equalizerChoice = progress?.equalizer,
                equalizer = effectiveEqualizer().id,
                volumePercent = volumePercent,
                followingEnd = openingNext,
            )
            trace?.onLoaded(ref.library, ref.key)
            _events.tryEmit(PlayerEvent.Loaded(ref.key, startMs))
            if (autoPlay) resume(followOn, nightBegan)
        }
    }

    fun playPause() {
        if (book == null) return
        // During the countdown, play starts the next book right away.
        if (upNext != null) return playUpNext()
        if (_state.value.isPlaying) pause() else resume()
    }

    fun pause() {
        cancelUpNext()
        // Both are checked, so a port still playing after the state stopped is paused too.
        if (!_state.value.isPlaying && !port.isPlaying) return
        port.pause()
        pausedAt = clock()
        pausedByFocusLoss = false
        val pos = positionMs()
        refresh(playing = false)
        trace?.onPause(pos)
        _events.tryEmit(PlayerEvent.Paused(pos))
        saveNow(force = true)
    }

    /// `followOn` — started because the previous book ended; `nightBegan` — night began during the countdown.
    private fun resume(followOn: Boolean = false, nightBegan: Boolean = false) {
        held(library)?.let { return refuse(it) }
        // A finished book starts again from the beginning.
        if (!followOn && isFinished(positionMs(), durationMs())) {
            pausedAt = null
            seekInternal(0L, emit = false)
        }
        applyRewind()
        applyVolume()
        port.play()
        pausedAt = null
        pausedByFocusLoss = false
        lastSaveAt = clock()
        _state.value = _state.value.copy(notice = null, error = null)
        // A following book gets the night timer only when night began during the countdown. A
        // manual start checks the schedule every time.
        if (!followOn || nightBegan) startNightTimer()
        endedByChapterTimer = false
        openingNext = false
        leaveQueue()
        refresh(playing = true)
        trace?.onPlay(positionMs())
        _events.tryEmit(PlayerEvent.Played(positionMs()))
    }

    fun onBookEnded() {
        val b = book ?: return
        val wasPlaying = _state.value.isPlaying
        if (wasPlaying) stopped()
        if (upNext != null) return
        // An end reached by the chapter sleep timer does not continue with another book.
        if (endedByChapterTimer) return
        // An until-chapter timer that reaches the end of the book only ends; no next book is
        // looked up.
        if (sleepTimer.untilChapterEnd) return cancelSleepTimer()

        // Each lookup captures the epoch; endCountdown bumps it, so only the latest wanted lookup
        // may set upNext.
        upNextEpoch++
        val epoch = upNextEpoch
        lookingUp = true
        refresh()
        val lib = library
        scope.launch {
            // Cancellation is rethrown so the coroutine still stops; any other failure counts as
            // no next book.
            val pick = try { nextBook(lib, b.book) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            // The lookup is no longer wanted.
            if (epoch != upNextEpoch) return@launch
            lookingUp = false
            // The reference check drops the pick when another book was opened meanwhile, and a
            // playing state means the user resumed.
            if (pick == null || book !== b || _state.value.isPlaying) {
                nightInCountdown = false
                return@launch refresh()
            }

            val next = pick.book
            // The next book starts after a ten second countdown.
            upNext = UpNext(BookRef(lib, next.bookKey), next.title, next.authorList.joinToString(", "), next.coverUri, pick.fromQueue, seriesLabel = BookQueue.seriesLabel(next), startsAt = clock() + BookQueue.ANNOUNCE_MS)
            // The current item points to the next book while the countdown runs.
            val i = port.currentItemIndex
            // The index is checked because the port may report an item outside the titles.
            if (i in titles.indices) {
                arrowed = i to titles[i]
                titles[i] = "→ ${next.title}"
                port.retitle(i, titles[i])
            }
            refresh()
        }
    }

    fun playUpNext() {
        // Read before endCountdown, which clears it.
        val night = nightInCountdown
        val u = endCountdown() ?: return
        if (port.isPlaying) port.pause()
        // Set after endCountdown, which resets it, so the opening state survives until resume or
        // nextNotOpened clears it.
        openingNext = true
        refresh()
        open(u.ref, autoPlay = true, startAtMs = null, followOn = true, nightBegan = night)
    }

    /// The book could not be opened; clears the opening state of a following book.
    private fun nextNotOpened(followOn: Boolean) {
        if (followOn && openingNext) {
            openingNext = false
            refresh()
        }
    }

    fun cancelUpNext() {
        // Read before endCountdown, which clears both flags.
        val wasOpening = lookingUp || openingNext
        if (endCountdown() != null || wasOpening) refresh()
    }

    /// Ends the countdown and any pending lookup, restores the arrowed title, and returns the book that was up next.
    private fun endCountdown(): UpNext? {
        // Bumping the epoch makes any lookup still running in onBookEnded drop its answer.
        upNextEpoch++
        lookingUp = false
        openingNext = false
        nightInCountdown = false
        val u = upNext ?: return null
        upNext = null
        arrowed?.let { (i, t) ->
            if (i in titles.indices) {
                titles[i] = t
                port.retitle(i, t)
            }
        }
        arrowed = null
        return u
    }

    /// Reports a queued book that has started playing.
    private fun leaveQueue() {
        val key = book?.book?.bookKey ?: return
        if (key in prefs().bookQueue) queueStarted(BookRef(library, key))
    }

    private fun refuse(notice: PlayerNotice) {
        openingNext = false
        if (port.isPlaying) port.pause()
        _state.value = _state.value.copy(error = null, notice = notice)
        refresh(playing = false)
        _events.tryEmit(PlayerEvent.Held(notice))
    }

    private fun applyRewind() {
        val t = pausedAt ?: return
        val back = SmartRewind.rewindMs(clock() - t)
        // The rewind never goes before 0.
        if (back > 0) seekInternal((positionMs() - back).coerceAtLeast(0), emit = false)
    }

    fun seek(globalMs: Long) {
        cancelUpNext()
        pausedAt = null
        seekInternal(globalMs, emit = true)
        saveNow(force = true)
    }

    // Multiplied as Long, so large skips do not overflow Int.
    fun skip(sec: Int) = seek(positionMs() + sec * 1000L)

    fun skipBack() = skip(-prefs().skipBackSec)
    fun skipForward() = skip(prefs().skipForwardSec)

    fun nextChapter() {
        val next = chapters.getOrNull(_state.value.chapterIndex + 1) ?: return
        seek(next.startMs)
    }

    fun previousChapter() {
        val index = _state.value.chapterIndex
        val current = chapters.getOrNull(index) ?: return
        // Within the first three seconds of a chapter, go to the one before.
        val target = if (positionMs() - current.startMs < 3_000 && index > 0) chapters[index - 1].startMs else current.startMs
        seek(target)
    }

    fun seekToChapter(index: Int) {
        val chapter = chapters.getOrNull(index) ?: return
        seek(chapter.startMs)
    }

    private fun seekInternal(globalMs: Long, emit: Boolean) {
        if (files.isEmpty()) return
        val from = positionMs()
        val target = globalMs.coerceIn(0, durationMs())
        val (index, offset) = locate(target)
        port.seekTo(index, offset)
        refresh()
        if (emit) {
            trace?.onSeek(from, target)
            _events.tryEmit(PlayerEvent.Seeked(from, target))
        }
    }

    fun setSpeed(speed: Float) {
        // Rounded to two decimals.
        val limited = ((speed * 100f).roundToInt() / 100f).coerceIn(MIN_SPEED, MAX_SPEED)
        port.speed = limited
        refresh()
        val key = book?.book?.bookKey ?: return
        // The progress record is started at the current position when the book has none.
        val p = progress ?: ProgressEntity(key, positionMs(), 0)
        val updated = p.copy(speed = limited, speedAt = clock())
        progress = updated
        val s = store ?: return
        writeScope.launch(block = PlayerControllerSetSpeedClosure(s, updated))
    }

    fun setSkipSilence(on: Boolean) {
        port.skipSilence = on
        refresh()
    }

    fun setBoostDb(db: Int) {
        val v = db.coerceIn(0, MAX_BOOST_DB)
        port.boostDb = v
        // A boost is recorded only when it differs from the latest effective one, and at most
        // OWN_BOOSTS are kept, oldest dropped first.
        if (v != (ownBoosts.lastOrNull() ?: storedBoost)) {
            ownBoosts.addLast(v)
            while (ownBoosts.size > OWN_BOOSTS) ownBoosts.removeFirst()
        }
        // Saved even when unchanged, so the preferences can catch up with the value on the port.
        saveBoost(v)
        refresh()
    }

    /// Reacts to a changed stored boost. A value we set ourselves only drops it and the older own boosts;
    /// any other value is applied.
    private fun onStoredBoost() {
        val v = prefs().boostDb.coerceIn(0, MAX_BOOST_DB)
        if (v == storedBoost) return
        storedBoost = v
        val at = ownBoosts.indexOf(v)
        // With own boosts [6, 9] and 6 reported, 6 is dropped and 9 stays on the port. With 4
        // reported, all own boosts are dropped and 4 is applied.
        if (at >= 0) repeat(at + 1) { ownBoosts.removeFirst() } else {
            ownBoosts.clear()
            if (v != port.boostDb) port.boostDb = v
        }
    }

    /// Sets the equalizer for the open book; null falls back to the general one.
    fun setBookEqualizer(id: String?) {
        val key = book?.book?.bookKey ?: return
        val p = progress ?: ProgressEntity(key, positionMs(), 0)
        val updated = p.copy(equalizer = id, equalizerAt = clock())
        progress = updated
        port.equalizer = curve()
        refresh()
        val s = store ?: return
        writeScope.launch(block = PlayerControllerSetBookEqualizerClosure(s, updated))
    }

    /**
     * Applies changed settings to the open book.
     */
    fun onPrefsChanged() {
        if (book == null) return
        // A next book that is no longer queued, or series that no longer continue, is withdrawn.
        upNext?.let { u ->
            val cancelled = if (u.fromQueue) u.ref.key !in prefs().bookQueue else !prefs().queueSeries
            if (cancelled) cancelUpNext()
        }
        // The equalizer and balance are set only when changed.
        curve().let { if (it != port.equalizer) port.equalizer = it }
        prefs().balance.let { Balance.clamp(it).let { b -> if (b != port.balance) port.balance = b } }
        onStoredBoost()
        refresh()
    }

    private fun effectiveEqualizer(): EqProfile = Equalizer.effective(progress?.equalizer, prefs())

    private fun curve(): List<Int> = Equalizer.curve(effectiveEqualizer(), prefs().customGains)

    fun setVolumePercent(percent: Int) {
        volumePercent = percent.coerceIn(0, 100)
        // Keeps the current sleep fade in effect.
        applyVolume(sleepTimer.state(positionMs())?.volume ?: 1f)
        refresh()
    }

    private fun applyVolume(fade: Float = 1f) {
        // At 80 percent with a fade factor of 0.5, the port gets 0.4.
        port.volume = (volumePercent / 100f) * fade
    }

    fun startSleepTimer(minutes: Int) {
        sleepByNight = false
        sleepTimer.start(minutes)
        refresh()
    }

    fun startSleepTimerUntilChapterEnd() {
        sleepByNight = false
        // Without a chapter, the timer runs to the end of the book.
        val end = _state.value.chapter?.endMs ?: durationMs()
        sleepTimer.startUntilChapterEnd(end)
        refresh()
    }

    /// Starts the night sleep timer when it is night and no timer runs.
    private fun startNightTimer() {
        // A running timer is never replaced by the night one.
        if (sleepTimer.isActive || !NightSchedule.isNight(prefs(), minuteOfDay())) return
        val minutes = NightSchedule.length(prefs().nightSleepMin)
        // Zero minutes means until the end of the chapter.
        if (minutes == 0) {
            val end = _state.value.chapter?.endMs ?: durationMs()
            sleepTimer.startUntilChapterEnd(end)
        } else {
            sleepTimer.start(minutes)
        }
        sleepByNight = true
    }

    fun extendSleepTimer() {
        sleepTimer.extend()
        refresh()
    }

    /**
     * Extends a fading sleep timer on a shake. Returns whether the shake was taken.
     */
    fun shake(): Boolean {
        refresh()
        if (!_state.value.shakeListening) return false

        // Clamped to between 1 and 15 minutes, so 20 gives 900,000 ms.
        val added = prefs().shakeAddsMin.coerceIn(1, 15) * 60_000L
        val left = _state.value.sleepRemainingMs ?: 0L
        val fade = sleepFadeMs()
        // The added time always lasts beyond the fade.
        sleepTimer.addMs(if (left + added <= fade) fade + added - left else added)
        applyVolume(sleepTimer.state(positionMs())?.volume ?: 1f)
        refresh()
        return true
    }

    fun cancelSleepTimer() {
        sleepTimer.cancel()
        sleepByNight = false
        applyVolume()
        refresh()
    }

    /**
     * Playback was paused by losing audio focus.
     */
    fun onAudioFocusLost() {
        // The port is not told to pause here, only the state, events and save.
        if (!_state.value.isPlaying) return
        pausedAt = clock()
        pausedByFocusLoss = true
        refresh(playing = false)
        trace?.onPause(positionMs())
        _events.tryEmit(PlayerEvent.Paused(positionMs()))
        saveNow(force = true)
    }

    /**
     * Audio focus came back after a pause caused by its loss.
     */
    fun onAudioFocusGained() {
        if (!pausedByFocusLoss) return
        val notice = held(library)
        if (notice != null) {
            pausedByFocusLoss = false
            // An earlier pause time is kept so the rewind covers the whole break.
            pausedAt = pausedAt ?: clock()
            return refuse(notice)
        }
        applyRewind()
        pausedAt = null
        pausedByFocusLoss = false
        lastSaveAt = clock()
        // Unlike resume, the port is not told to play here.
        refresh(playing = true)
        trace?.onPlay(positionMs())
        _events.tryEmit(PlayerEvent.Played(positionMs()))
    }

    /**
     * The engine started or stopped playing on its own, e.g. from a media control.
     */
    fun onExternalPlayingChanged(isPlaying: Boolean) {
        // A start during the countdown plays the next book.
        if (isPlaying && upNext != null) return playUpNext()
        if (isPlaying == _state.value.isPlaying) return
        if (isPlaying) {
            held(library)?.let { return refuse(it) }
            // Resuming after focus loss takes the focus path, with the held check done above.
            if (pausedByFocusLoss) return onAudioFocusGained()
            applyRewind()
            pausedAt = null
            lastSaveAt = clock()
            _state.value = _state.value.copy(notice = null, error = null)
            startNightTimer()
            endedByChapterTimer = false
            leaveQueue()
            refresh(playing = true)
            trace?.onPlay(positionMs())
            _events.tryEmit(PlayerEvent.Played(positionMs()))
        } else {
            stopped()
        }
    }

    /// The engine has stopped; records the pause and saves.
    private fun stopped() {
        pausedAt = clock()
        pausedByFocusLoss = false
        refresh(playing = false)
        trace?.onPause(positionMs())
        _events.tryEmit(PlayerEvent.Paused(positionMs()))
        saveNow(force = true)
    }

    /// Pauses with a notice when the open book's library is held.
    fun hold(notice: PlayerNotice) {
        // Nothing happens unless the library is actually held now.
        if (book == null || held(library) == null) return
        if (!_state.value.isPlaying && !port.isPlaying) return
        pause()
        _state.value = _state.value.copy(error = null, notice = notice)
        _events.tryEmit(PlayerEvent.Held(notice))
    }

    // A playback error: remote libraries report a notice, local ones the message.
    fun onError(message: String) {
        // The position is saved only when playback was running.
        if (_state.value.isPlaying) {
            pausedAt = clock()
            saveNow(force = true)
        }
        refresh(playing = false)
        // Remote libraries show a held notice, or REMOTE_FAILED; the error message is shown only
        // for local ones.
        if (!library.isLocal) {
            val notice = held(library) ?: PlayerNotice.REMOTE_FAILED
            _state.value = _state.value.copy(error = null, notice = notice)
            _events.tryEmit(PlayerEvent.Held(notice))
            return
        }
        _state.value = _state.value.copy(error = message)
        _events.tryEmit(PlayerEvent.Error(message))
    }

    fun tick() {
        if (book == null) return
        val now = minuteOfDay()
        val nowNight = NightSchedule.isNight(prefs(), now)
        // Only a change from day to night counts. The null before the first tick keeps a book
        // opened at night from starting the timer here.
        if (nowNight && wasNight == false) {
            // Nightfall: start the night timer, or remember it for the next book.
            when {
                _state.value.isPlaying -> startNightTimer()
                // Handed to resume through playUpNext, so the following book still gets the night
                // timer.
                upNext != null || lookingUp -> nightInCountdown = true
            }
        }
        wasNight = nowNight
        refresh()
        trace?.tick()
        val s = sleepTimer.state(positionMs())
        if (s != null) {
            if (s.fired) {
                // Keeps onBookEnded from continuing with another book after this pause.
                if (sleepTimer.untilChapterEnd) endedByChapterTimer = true
                sleepTimer.cancel()
                sleepByNight = false
                // Pause saves; full volume is restored after the fade.
                pause()
                applyVolume()
                refresh()
            } else if (_state.value.isPlaying) {
                applyVolume(s.volume)
            }
        }
        // Periodic save while playing, at most once per SAVE_INTERVAL_MS.
        if (_state.value.isPlaying && clock() - lastSaveAt >= SAVE_INTERVAL_MS) saveNow(force = false)
        upNext?.let { u ->
            val overdue = clock() - u.startsAt
            when {
                // Too late to start the next book.
                overdue > BookQueue.LATE_MS -> cancelUpNext()
                overdue >= 0 -> playUpNext()
            }
        }
    }

    /** Saves right away when the app is left. */
    fun onAppLeft() {
        trace?.onAppLeft()
        saveNow(force = true)
    }

    fun unload() = drop(null)

    /**
     * Saves and closes the open book, leaving an empty state with the given notice.
     */
    private fun drop(notice: PlayerNotice?) {
        if (book == null) return
        // pause already saves. The save below writes only if something changed since then.
        pause()
        trace?.onAppLeft()
        saveNow(force = true)
        book = null
        store = null
        library = LibraryId.LOCAL
        files = emptyList()
        chapters = emptyList()
        titles = mutableListOf()
        progress = null
        pausedAt = null
        pausedByFocusLoss = false
        sleepTimer.cancel()
        // The port's items are cleared as well.
        port.setItems(emptyList(), 0, 0L)
        // Volume carries over to the next book.
        _state.value = PlayerState(volumePercent = volumePercent, notice = notice)
        notice?.let { _events.tryEmit(PlayerEvent.Held(it)) }
    }

    /**
     * The open book no longer exists.
     */
    fun bookGone() = drop(PlayerNotice.BOOK_GONE)

    private fun saveNow(force: Boolean) {
        val key = book?.book?.bookKey ?: return
        // Unforced saves are throttled to one per SAVE_INTERVAL_MS.
        if (!force && clock() - lastSaveAt < SAVE_INTERVAL_MS) return
        lastSaveAt = clock()
        val pos = positionMs()
        val done = isFinished(pos, durationMs())
        val current = progress
        // A book never played and still at 0 gets no progress record.
        if (current == null && pos == 0L) return
        // Nothing is written when position, finished state and speed are unchanged.
        if (current != null && current.positionMs == pos && current.finished == done && current.speed == port.speed) return

        val updated = ProgressEntity(
            bookKey = key,
            positionMs = pos,
            updatedAt = clock(),
            speed = port.speed,
            finished = done,
            lastPlayedAt = clock(),
            speedAt = if (current != null && current.speed != null && current.speed != port.speed) clock() else (current?.speedAt ?: 0L),
            equalizer = current?.equalizer,
            equalizerAt = current?.equalizerAt ?: 0L,
        )
        progress = updated
        val s = store ?: return
        writeScope.launch(block = PlayerControllerSaveNowClosure(s, updated))
    }

    /**
     * Reloads the open local book when its progress was imported and it is not playing.
     */
    fun onProgressImported(keys: Set<String>) {
        val key = book?.book?.bookKey ?: return
        if (!library.isLocal) return
        val imported = key in keys
        // A book that is playing or counting down is never reloaded under the listener.
        if (!imported || _state.value.isPlaying || port.isPlaying) return
        if (upNext != null) return
        load(BookRef(library, key), autoPlay = false, startAtMs = null)
    }

    fun positionMs(): Long {
        val file = files.getOrNull(port.currentItemIndex) ?: return 0L
        // A file starting at 125.5 s, with the port at 2,000 ms into it, gives 127,500.
        return (file.startOffsetSec * 1000).roundToLong() + port.positionMs
    }

    private fun durationMs(): Long = (files.sumOf { it.durationSec } * 1000).roundToLong()

    private fun locate(globalMs: Long): Pair<Int, Long> {
        if (files.isEmpty()) return 0 to 0L
        // With files starting at 0, 600 and 1,200 s, 700,000 ms gives file 1 at offset 100,000.
        // The offset is capped at that file's length.
        var index = files.indexOfLast { (it.startOffsetSec * 1000).roundToLong() <= globalMs }.coerceAtLeast(0)
        var offset = (globalMs - (files[index].startOffsetSec * 1000).roundToLong())
            .coerceAtMost((files[index].durationSec * 1000).roundToLong())
        // A negative offset means the target lies before the first file's start; it maps to the
        // start of file 0.
        if (offset < 0) {
            offset = 0L
            index = 0
        }
        return index to offset
    }

    private fun refresh(playing: Boolean = _state.value.isPlaying) {
        if (book == null) return
        val pos = positionMs()
        val sleep = sleepTimer.state(pos)
        val chapterIndex = ChapterList.indexAt(chapters, pos)
        // While a next book is up, its arrow keeps the current item's title.
        if (upNext == null) chapters.getOrNull(chapterIndex)?.let(::showChapter)
        _state.value = _state.value.copy(
            chapterIndex = chapterIndex,
            positionMs = pos,
            durationMs = durationMs(),
            isPlaying = playing,
            speed = port.speed,
            skipSilence = port.skipSilence,
            boostDb = port.boostDb,
            equalizerChoice = progress?.equalizer,
            equalizer = effectiveEqualizer().id,
            volumePercent = volumePercent,
            sleepRemainingMs = sleep?.remainingMs,
            shakeListening = sleep?.fading == true && !sleep.fired && playing && prefs().shakeToExtend,
            nightOn = prefs().nightSleep,
            nightWaiting = sleep == null && !playing && NightSchedule.isNight(prefs(), minuteOfDay()),
            sleepByNight = sleep != null && sleepByNight,
            upNext = upNext?.let { it.copy(remainingMs = (it.startsAt - clock()).coerceAtLeast(0L)) },
            followingEnd = lookingUp || upNext != null || openingNext,
        )
    }

    private fun showChapter(chapter: PlayableChapter) {
        if (chapter.fileIndex !in titles.indices) return
        if (titles[chapter.fileIndex] == chapter.title) return
        titles[chapter.fileIndex] = chapter.title
        port.retitle(chapter.fileIndex, chapter.title)
    }
}
