package galvinix.app

import galvinix.app.backup.BackupKind
import galvinix.app.backup.BackupLoad
import galvinix.app.backup.BackupResult
import galvinix.app.backup.BackupRunner
import galvinix.app.backup.BackupSchedule
import galvinix.app.backup.BackupWriter
import galvinix.app.backup.LoadDone
import galvinix.app.backup.SyncHold
import galvinix.app.cast.CastSessionCoordinator
import galvinix.app.cast.HandoverPort
import galvinix.app.cast.MediaServer
import galvinix.app.cast.MediaSource
import galvinix.app.cast.ServedFile
import galvinix.app.cast.SpeakerEvents
import galvinix.app.cast.SpeakerPort
import galvinix.app.covers.CoverStore
import galvinix.app.data.ChapterList
import galvinix.app.data.LibraryDatabase
import galvinix.app.data.LibraryRepository
import galvinix.app.data.ProgressEntity
import galvinix.app.library.LastLibrary
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.library.LibrarySession
import galvinix.app.library.LocalLibrary
import galvinix.app.playback.BookQueue
import galvinix.app.playback.LibraryStopSink
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PlayerEvent
import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerStore
import galvinix.app.playback.SmartTrace
import galvinix.app.share.CoverFiles
import galvinix.app.share.LibraryRow
import galvinix.app.share.LibrarySelection
import galvinix.app.share.LocalShareSource
import galvinix.app.share.Remembered
import galvinix.app.share.RemoteGuard
import galvinix.app.share.RemoteLibraries
import galvinix.app.share.RemoteLibrary
import galvinix.app.share.ShareAwake
import galvinix.app.share.ShareClient
import galvinix.app.share.ShareEnd
import galvinix.app.share.ShareLog
import galvinix.app.share.ShareSourceFactory
import galvinix.app.share.SharingEngine
import galvinix.app.share.store.MarksMove
import galvinix.app.share.store.RemoteDatabase
import galvinix.app.share.store.RemoteTokens
import galvinix.app.stats.GoalReminder
import galvinix.app.stats.ListeningMeter
import galvinix.app.stats.ListeningStats
import galvinix.app.sync.DirectoryStore
import galvinix.app.sync.SettingsSync
import galvinix.app.sync.SyncAuto
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncRepository
import galvinix.app.sync.SyncRun
import galvinix.app.sync.SyncSoon
import galvinix.app.ui.BuildStamp
import galvinix.app.ui.ResourceTexts
import galvinix.app.ui.TextSource
import galvinix.stubs.AudioEngine
import galvinix.stubs.CastSpeaker
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.URLConnection
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The desktop program's composition root: takes the [dataDir], creates the real classes, joins
 * them and, on [start], sets going what runs by itself. Every job is reachable from its public
 * properties, the way a screen would reach it. The player and what drives it run on [main], one
 * thread, as the controller expects; callers use it through [onMain].
 */
class Galvinix(val dataDir: File, val clock: () -> Long = System::currentTimeMillis) : AutoCloseable {
    private val mainThread = Executors.newSingleThreadExecutor { Thread(it, "galvinix-main").apply { isDaemon = true } }

    /** The thread the player runs on. */
    val main = mainThread.asCoroutineDispatcher()
    val scope = CoroutineScope(SupervisorJob() + main)

    /** Background work: database writes and what runs beside the player. */
    val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Where the player's saves run, one at a time. */
    private val writes = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** The player's saves land in the order they are made (a fair lock), so the last place saved is the one kept. */
    private val saving = Mutex()

    init { dataDir.mkdirs() }

    val settings = SettingsFile(File(dataDir, "settings.json"))

    /** This device's stable id (no dashes or dots, as backup names need) and its name. */
    val deviceId: String = settings.string("deviceId") ?: UUID.randomUUID().toString().replace("-", "").also { settings.setString("deviceId", it) }
    val deviceName: String = settings.string("deviceName")
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("desktop").also { settings.setString("deviceName", it) }

    val texts: TextSource = ResourceTexts()

    /** This build's commit and time, as the build wrote them; null without them. */
    val buildStamp: BuildStamp? = Galvinix::class.java.getResource("/${BuildStamp.FILE}")?.readText()?.let(BuildStamp::parse)

    val database = LibraryDatabase.open(File(dataDir, "library.db"))
    val remoteDatabase = RemoteDatabase.open(File(dataDir, "shared.db"))
    val repository = LibraryRepository(database.dao, bookmarksChanged = { syncSoon.poke() }, notesChanged = { syncSoon.poke() })

    /** Downloaded, picked and embedded cover images. */
    val covers = CoverStore(File(dataDir, "covers"))

    val local = LocalLibrary(repository)
    val libraries = Libraries(local)

    /** Tokens of the followed libraries, kept in the settings file. */
    val tokens = object : RemoteTokens {
        private fun all(): JsonObject = settings["remoteTokens"]?.jsonObject ?: JsonObject(emptyMap())
        override fun token(library: String) = all()[library]?.jsonPrimitive?.contentOrNull ?: ""
        override fun put(library: String, token: String) { settings["remoteTokens"] = JsonObject(all() + (library to JsonPrimitive(token))) }
        override fun remove(library: String) { settings["remoteTokens"] = JsonObject(all() - library) }
    }
    val shareClient = ShareClient()

    /** Where sharing and following run; ended first on [close], so that nothing waits for them. */
    val shareScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val remote = RemoteLibraries(remoteDatabase.remoteDao(), tokens, shareClient, CoverFiles(File(dataDir, "shared-covers")), libraries, shareScope, report = ::shareLog)

    /** The last library, kept in the settings file. */
    private val lastLibrary = object : LastLibrary {
        override suspend fun get() = settings.string("lastLibrary")
        override suspend fun set(id: String) = settings.setString("lastLibrary", id)
    }
    val session = LibrarySession(
        libraries, { remote }, lastLibrary,
        leave = { left -> onMain { if (controller.state.value.library == left.id) controller.unload() } },
        moveMarks = { MarksMove.run(remoteDatabase.remoteDao(), database) },
    )

    /** The length of each played file, by its uri, as the stores hand the books to the player. */
    private val durations = ConcurrentHashMap<String, Long>()

    /** The audio engine: a stand-in (see stubs/) that plays no sound. */
    val engine = AudioEngine(
        clock,
        durationMs = { durations[it.uri] ?: 0L },
        open = ::openMedia,
        onEnded = { scope.launch { controller.onBookEnded() } },
        onError = { message -> scope.launch { controller.onError(message) } },
    )

    /** What the player plays through: the [engine], or the speaker while a cast session runs. */
    val handover = HandoverPort(engine)

    val controller: PlayerController = PlayerController(
        port = handover,
        stores = ::storeOf,
        prefs = { settings.prefs },
        clock = clock,
        scope = scope,
        writeScope = writes,
        held = RemoteGuard.held(libraries),
        nextBook = { id, ended ->
            libraries.byId(id)?.let { library ->
                val prefs = settings.prefs
                BookQueue.next(
                    prefs.bookQueue, ended, library.books.books().first(),
                    library.marks.readMarks().first().map { it.bookKey }.toSet(),
                    BookQueue.startedKeys(library.marks.allProgress().first()), prefs.queueSeries,
                )
            }
        },
        queueStarted = { ref -> settings.updatePrefs { it.copy(bookQueue = it.bookQueue - ref.key) } },
        saveBoost = { db -> settings.updatePrefs { it.copy(boostDb = db) } },
    )

    /** Where playback stopped: recorded into the book's library. */
    val trace = SmartTrace(
        LibraryStopSink({ libraries.byId(it)?.marks }, work), clock, deviceId,
        { ChapterList.indexAt(controller.state.value.chapters, it) },
    ).also { controller.trace = it }

    val meter = ListeningMeter(clock, ZoneId::systemDefault) { day, ms -> work.launch { repository.addListening(deviceId, day, ms) } }

    // Casting
    /** The media server the speaker reads the book from. The speaker is on this computer, so it listens on loopback. */
    val mediaServer = MediaServer(InetAddress.getLoopbackAddress())

    /** Whether the speaker owns playback; only then are its reports heard. */
    private var speakerActive = false

    /** The port of the running speaker session: a new one each session. */
    private var speakerPort: SpeakerPort? = null

    /** The speaker: a stand-in (see stubs/) on this computer. */
    val speaker = CastSpeaker(
        clock,
        onUpdate = { if (speakerActive) speakerPort?.onRemoteUpdate() },
        onVolume = { level -> if (speakerActive) speakerPort?.onSpeakerVolume(level) },
    )

    /** What the speaker says of itself, handed to the player as the engine's reports are. */
    private val speakerEvents = object : SpeakerEvents {
        override fun onExternalPlaying(playing: Boolean) { scope.launch { controller.onExternalPlayingChanged(playing) } }
        override fun onEnded() { scope.launch { controller.onBookEnded() } }
        override fun onError() { scope.launch { controller.onError("The speaker can't play this book") } }
    }

    val cast = CastSessionCoordinator(
        handover, engine,
        speaker = { SpeakerPort(speaker, mediaServer, ::openMedia, ::openCover, speaker, speakerEvents).also { speakerPort = it } },
        controller = controller,
        endSession = { castEnded(byUser = true) },
        onSpeakerActive = { speakerActive = it },
        libraryCasts = { libraries.byId(controller.state.value.library)?.canCast ?: true },
    )

    /** Starts a speaker session on [deviceName], as the cast button does: the book moves to the speaker. */
    suspend fun startCast(deviceName: String) = onMain { cast.onSessionStarted(deviceName) }

    /** Ends the speaker session: by the user's cast button, or lost ([byUser] false). The book comes back paused. */
    suspend fun endCast(byUser: Boolean = true) = onMain { castEnded(byUser) }

    private fun castEnded(byUser: Boolean) {
        cast.onSessionEnded(byUser)
        // The speaker gets its own level back; the book's URLs stop working.
        speakerPort?.volumeToRestore()?.let(speaker::set)
        speakerPort = null
        mediaServer.clear()
    }

    /** A book's cover, a file of this computer, as the speaker is sent it. */
    private fun openCover(uri: String): ServedFile? =
        fileMedia(uri)?.let { ServedFile(URLConnection.guessContentTypeFromName(uri) ?: "image/jpeg", it) }

    // Backup and sync
    /** The synced settings' ledger, over the settings file. */
    val settingsSync = SettingsSync(SettingsFilePort(settings), deviceId, clock)
    val syncEngine: SyncEngine = SyncEngine(SyncRepository(database), deviceId, deviceName, clock, { backupHost.syncKinds() }, settingsSync)
    val backupHost: DesktopBackupHost = DesktopBackupHost(settings, deviceId, deviceName, { repository.roots().first() }, File(dataDir, "backups")) { syncHold.awaitIdle() }
    val backups: BackupRunner = BackupRunner(
        BackupWriter(database, syncEngine, remoteDatabase.remoteDao(), backupHost, clock), backupHost, ZoneId.systemDefault(),
        BackupLoad(database, syncEngine, repository, covers, settingsSync, remoteDatabase.remoteDao(), backupHost, clock),
    )
    /** Holds sync passes off while a load or its undo choice is open. */
    val syncHold: SyncHold = SyncHold(scope, backups.holdsSync) { syncSoon.poke() }
    private val syncSoon: SyncSoon = SyncSoon(scope) { syncNow() }
    private val syncing = Mutex()

    /** The last sync pass's report; null before the first. */
    val syncReport = MutableStateFlow<SyncReport?>(null)

    /** The sync folder: the `syncFolder` setting, or `sync` in the data folder. */
    fun syncStore() = DirectoryStore(settings.string("syncFolder")?.let(::File) ?: File(dataDir, "sync").apply { mkdirs() })

    /** One sync pass through the sync folder (in [work], so a closing program lets it land); null when a load holds sync off. */
    suspend fun syncNow(): SyncReport? = work.async {
        var report: SyncReport? = null
        syncHold.run {
            report = syncing.withLock { SyncRun.guarded(syncReport.value, clock, ::syncStore, Throwable::printStackTrace, syncEngine::sync) }
            syncReport.value = report
            report?.progressChanged?.takeIf { it.isNotEmpty() }?.let { keys -> onMain { controller.onProgressImported(keys.toSet()) } }
        }
        report
    }.await()

    /** Backs up when the `backupPlan` setting says one is due; null when none is. */
    suspend fun backupIfDue(): BackupResult? {
        val now = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault())
        return if (BackupSchedule.due(now, backupHost.plan(), backupHost.lastScheduledAt())) work.async { backups.backUp(BackupKind.SCHEDULED) }.await() else null
    }

    /**
     * Shows the goal reminder when [GoalReminder.due] says so, on the console the program runs in,
     * and keeps its day as `goalReminderShown`, so that it comes at most once a day. Gives its text;
     * null when none is due.
     */
    suspend fun remindIfDue(): String? {
        val now = Instant.ofEpochMilli(clock()).atZone(ZoneId.systemDefault()).toLocalDateTime()
        val prefs = settings.prefs
        val stats = ListeningStats.of(repository.listeningOnce(), now.toLocalDate(), prefs.dailyGoalMin, prefs.weeklyGoalMin)
        val shown = settings.string("goalReminderShown")?.let(LocalDate::parse)
        val reminder = GoalReminder.due(now, stats, prefs.goalReminder, prefs.goalReminderHour, shown) ?: return null
        settings.setString("goalReminderShown", now.toLocalDate().toString())
        return GoalReminder.text(reminder, texts).also(::println)
    }

    /** What a load or its undo hands back: the player rereads its book's progress, followed libraries are restored. */
    suspend fun afterLoad(done: LoadDone) {
        onMain { controller.onProgressImported(done.progressChanged.toSet()) }
        if (done.librariesChanged) remote.restore()
    }
    // Sharing
    /** The share's values, kept in the settings file. */
    val shareStore = SettingsShareStore(settings, deviceName)

    /** This computer's network as the share sees it: the address set as "shareAddress", else one of its own. */
    val shareNetwork = DesktopShareNetwork({ settings.string("shareAddress") })

    /** Shares the local library on the local network; started by [start] when the store says enabled. */
    val sharing = SharingEngine(
        store = shareStore,
        source = ShareSourceFactory { library, name, firstName, scope ->
            LocalShareSource(repository, library, name, firstName, scope, ::fileMedia)
        },
        network = { shareNetwork },
        // A desktop computer stays awake and on its network while the program runs.
        awake = { object : ShareAwake { override fun hold() = Unit; override fun release() = Unit } },
        announcer = JmdnsAnnouncer(),
        log = ::shareLog,
        scope = shareScope,
    )

    /** Finds the shares announced nearby while the store says searching; they feed [remote] and [libraryRows]. */
    val browser = JmdnsBrowser(shareNetwork::address) { shareStore.ownLibraryIdNow }

    /** The library chooser's rows: this library, the followed ones and the ones found while searching. */
    fun libraryRows(): List<LibraryRow> = LibrarySelection.rows(
        libraries.known.value.filterIsInstance<RemoteLibrary>()
            .map { Remembered(it.id, it.name.value, it.address.host, it.address.port, it.reach.value) },
        browser.found.value, libraries.active.value.id,
    )

    /** A file of this computer named by [uri] as a [MediaSource], or null when there is none. */
    private fun fileMedia(uri: String): MediaSource? =
        runCatching { File(URI(uri)) }.getOrNull()?.takeIf { it.isFile }?.let(::FileMedia)

    private fun shareLog(line: String) = System.err.println("${ShareLog.TAG}: $line")
    // Scan and lookups
    /** The program's HTTP client: catalogue, LLM and description searches. */
    val http: galvinix.core.discover.Http = galvinix.core.discover.NetHttp()
    /** Each library folder's last detection, `discovery-<id>.json`. */
    val discoveries = galvinix.app.scan.DiscoveryStore(dataDir)
    /** Library folders: add, scan, remove; identify, descriptions, ratings, covers and the new-library questions. */
    val lookups = galvinix.app.scan.Lookups(repository, settings, http, discoveries, covers, galvinix.app.covers.NetCoverFetcher())

    /** Sets going what runs by itself. */
    fun start() {
        applyPrefs(settings.prefs)
        work.launch { session.start() }
        settings.values.map { settings.prefs }.distinctUntilChanged().drop(1)
            .onEach { applyPrefs(it); controller.onPrefsChanged() }.launchIn(scope)
        scope.launch {
            while (isActive) {
                delay(TICK_MS)
                controller.tick()
                meter.tick(controller.state.value.isPlaying)
            }
        }
        // Casting
        mediaServer.start()
        // The speaker on this computer is always there to be cast to.
        cast.setAvailable(true)
        controller.events.filterIsInstance<PlayerEvent.Loaded>().onEach { cast.onBookLoaded() }.launchIn(scope)
        // Backup and sync
        settings.values.onEach { if (settingsSync.record()) syncSoon.poke() }.launchIn(scope)
        repository.books().map { books -> books.map { it.bookKey }.toSet() }.distinctUntilChanged()
            .onEach { syncEngine.adoptOldKeys(repository.booksWithFilesOnce().associate { it.book.bookKey to it.files }) }.launchIn(scope)
        scope.launch {
            val every = settings.values.map { (it["syncEvery"] as? JsonPrimitive)?.intOrNull ?: SYNC_EVERY_MIN }
            SyncAuto.every(every) { withContext(Dispatchers.IO) { if (syncEngine.print(syncStore()) != syncEngine.synced) syncNow() } }
        }
        scope.launch {
            while (isActive) {
                delay(BACKUP_CHECK_MS)
                for (check in listOf<suspend () -> Any?>(::backupIfDue, ::remindIfDue)) {
                    try { check() } catch (e: Exception) { if (e is CancellationException) throw e else e.printStackTrace() }
                }
            }
        }
        // Sharing
        if (shareStore.enabledNow) shareScope.launch { sharing.start(bindAll = false) }
        shareScope.launch {
            shareStore.searching.collectLatest { on ->
                if (on) try { browser.browse() } catch (e: IOException) { shareLog("not browsing: $e") }
            }
        }
        browser.found.onEach(remote::found).launchIn(shareScope)
        scope.launch { RemoteGuard.watch(controller, libraries) }
    }

    /** Runs [block] on the player's thread. */
    suspend fun <T> onMain(block: suspend () -> T): T = withContext(main) { block() }

    private fun applyPrefs(prefs: PlaybackPrefs) {
        trace.stopDelaySec = prefs.stopDelaySec
        trace.settleMin = prefs.settleMin
    }

    private fun storeOf(id: LibraryId): PlayerStore? {
        val store = libraries.byId(id)?.playerStore() ?: return null
        return object : PlayerStore by store {
            override suspend fun bookOnce(key: String) = store.bookOnce(key)?.also { book ->
                book.files.forEach { durations[it.uri] = (it.durationSec * 1000).toLong() }
            }
            override suspend fun saveProgress(p: ProgressEntity) = saving.withLock { store.saveProgress(p) }.also { if (id == LibraryId.LOCAL) syncSoon.poke() }
        }
    }

    /** The media of a played item: a file of this computer, or a followed library's track over its share. */
    fun openMedia(item: PlayerItem): MediaSource =
        remote.resolve(item.uri)?.let { (library, url) -> ShareMedia(shareClient, library, url) } ?: FileMedia(File(URI(item.uri)))

    override fun close() {
        // Casting
        mediaServer.stop()
        // Sharing: the share ends with the program, its switch kept for the next start.
        runBlocking { sharing.stop(keepSwitch = true, reason = ShareEnd.PROGRAM_ENDED) }
        shareScope.cancel()
        runBlocking(main) { controller.onAppLeft(); meter.flush() }
        scope.cancel()
        // Writes still under way get a moment to land, and what was cancelled to end, before the databases close.
        runBlocking { withTimeoutOrNull(CLOSE_WAIT_MS) { listOf(shareScope, scope, writes, work).flatMap { it.coroutineContext[Job]!!.children }.forEach { it.join() } } }
        work.cancel()
        database.close()
        remoteDatabase.close()
        mainThread.shutdown()
    }

    companion object {
        /** The program's version. */
        const val VERSION = "0.17.15"
        const val TICK_MS = 1_000L
        const val CLOSE_WAIT_MS = 3_000L
        const val SYNC_EVERY_MIN = 5
        const val BACKUP_CHECK_MS = 60_000L
    }
}
