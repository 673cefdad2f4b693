package galvinix.app

import galvinix.app.cast.MediaSource
import galvinix.app.data.LibraryDatabase
import galvinix.app.data.LibraryRepository
import galvinix.app.library.LastLibrary
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.library.LibrarySession
import galvinix.app.library.LocalLibrary
import galvinix.app.playback.BookQueue
import galvinix.app.playback.LibraryStopSink
import galvinix.app.playback.PlaybackPrefs
import galvinix.app.playback.PlayerController
import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerStore
import galvinix.app.playback.SmartTrace
import galvinix.app.data.ChapterList
import galvinix.app.share.CoverFiles
import galvinix.app.share.RemoteGuard
import galvinix.app.share.RemoteLibraries
import galvinix.app.share.ShareClient
import galvinix.app.share.store.MarksMove
import galvinix.app.share.store.RemoteDatabase
import galvinix.app.share.store.RemoteTokens
import galvinix.app.stats.ListeningMeter
import galvinix.app.ui.ResourceTexts
import galvinix.app.ui.TextSource
import galvinix.stubs.AudioEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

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

    init { dataDir.mkdirs() }

    val settings = SettingsFile(File(dataDir, "settings.json"))

    /** This device's stable id (no dashes or dots, as backup names need) and its name. */
    val deviceId: String = settings.string("deviceId") ?: UUID.randomUUID().toString().replace("-", "").also { settings.setString("deviceId", it) }
    val deviceName: String = settings.string("deviceName")
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("desktop").also { settings.setString("deviceName", it) }

    val texts: TextSource = ResourceTexts()

    val database = LibraryDatabase.open(File(dataDir, "library.db"))
    val remoteDatabase = RemoteDatabase.open(File(dataDir, "shared.db"))
    val repository = LibraryRepository(database.dao)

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
    val remote = RemoteLibraries(remoteDatabase.remoteDao(), tokens, shareClient, CoverFiles(File(dataDir, "shared-covers")), libraries, work)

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

    val controller: PlayerController = PlayerController(
        port = engine,
        stores = ::storeOf,
        prefs = { settings.prefs },
        clock = clock,
        scope = scope,
        writeScope = work,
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

    // Scan and lookups (issue 8)
    /** The program's HTTP client: catalogue, LLM and description searches. */
    val http: galvinix.core.discover.Http = galvinix.core.discover.NetHttp()
    /** Downloaded, picked and embedded cover images. */
    val covers = galvinix.app.covers.CoverStore(File(dataDir, "covers"))
    /** Each library folder's last detection, `discovery-<id>.json`. */
    val discoveries = galvinix.app.scan.DiscoveryStore(dataDir)
    /** Library folders: add, scan, remove; identify, descriptions, ratings, covers and the new-library questions. */
    val lookups = galvinix.app.scan.Lookups(repository, settings, http, discoveries, covers, galvinix.app.covers.NetCoverFetcher())

    /** The progress of the library folders' scan; null when none runs. */
    val scanStatus get() = lookups.scanner.status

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
    }

    /** Changes the playback preferences; the player hears of it. */
    fun updatePrefs(change: (PlaybackPrefs) -> PlaybackPrefs) = settings.updatePrefs(change)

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
        }
    }

    /** The media of a played item: a file of this computer. */
    fun openMedia(item: PlayerItem): MediaSource = FileMedia(File(URI(item.uri)))

    override fun close() {
        runBlocking(main) { controller.onAppLeft(); meter.flush() }
        scope.cancel()
        // Writes still under way get a moment to land.
        runBlocking { withTimeoutOrNull(CLOSE_WAIT_MS) { work.coroutineContext[Job]?.children?.forEach { it.join() } } }
        work.cancel()
        database.close()
        remoteDatabase.close()
        mainThread.shutdown()
    }

    companion object {
        const val TICK_MS = 1_000L
        const val CLOSE_WAIT_MS = 3_000L
    }
}

/** A file of this computer as a [MediaSource]. */
class FileMedia(private val file: File) : MediaSource {
    override val length: Long get() = file.length()
    override fun open(offset: Long): InputStream = file.inputStream().also { it.skipNBytes(offset) }
}
