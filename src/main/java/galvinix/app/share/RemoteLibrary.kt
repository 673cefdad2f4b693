package galvinix.app.share

import galvinix.app.data.LibraryRepository
import galvinix.app.library.BookReader
import galvinix.app.library.Library
import galvinix.app.library.LibraryId
import galvinix.app.library.LibraryPlayerStore
import galvinix.app.library.Marks
import galvinix.app.library.SnapshotBooks
import galvinix.app.playback.PlayerStore
import galvinix.app.share.store.RemoteBookEntity
import galvinix.app.share.store.RemoteDao
import galvinix.app.share.store.RemoteLibraryEntity
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A library shared by another device. Its books are mirrored into a [SnapshotBooks]
 * and stored through [RemoteDao]; [watch] polls the station and reports its [Reach].
 *
 * Every change to the shown books (a read, a cover landing, a new address) goes
 * through [show].
 */
class RemoteLibrary(
    row: RemoteLibraryEntity,
    private val dao: RemoteDao,
    private val client: ShareClient,
    private val covers: CoverFiles,
    private val pace: WatchPace = WatchPace(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    token: String = "",
    private val report: (String) -> Unit = {},
    override val marks: Marks,
) : Library {

    override val id = LibraryId(row.library)

    private val row = MutableStateFlow(row)

    private val _name = MutableStateFlow(row.name)
    override val name: StateFlow<String> = _name.asStateFlow()

    private val _reach = MutableStateFlow(Reach.UNKNOWN)
    val reach: StateFlow<Reach> = _reach.asStateFlow()

    private val token = MutableStateFlow(token)

    /** Where to call: the row's host, port and fingerprint with the current token. */
    val address: ShareAddress
        get() = row.value.let { ShareAddress(it.host, it.port, it.fingerprint, token.value) }

    private val snapshot = SnapshotBooks()

    override val books: BookReader = snapshot
    override val editor: LibraryRepository? = null
    override val canCast: Boolean = false

    override fun playerStore(): PlayerStore = LibraryPlayerStore(snapshot, marks)

    // The listed books and the keys whose cover is on disk. Only ever read and
    // written under the lock.
    private val showing = Any()
    private var wire: List<ShareBook> = emptyList()
    private var pictures: Set<String> = emptySet()

    /** Covers the station had none for. Cleared by every read. */
    private val noPicture = HashSet<String>()

    // The row last written to the store.
    private var saved: RemoteLibraryEntity? = null

    // Serializes writes to the store; [close] stops them.
    private val writing = Mutex()
    @Volatile private var closed = false

    // Set once a snapshot has been read; until then changes are not long-polled.
    @Volatile private var heard = false

    private val nudge = MutableStateFlow(0)

    // An address a broadcast advertised, checked by [followHint] before it is used.
    private class Hint(val host: String, val port: Int, @Volatile var tried: Boolean = false)

    @Volatile private var hint: Hint? = null

    /** Shows the books stored by the last read. */
    suspend fun loadStored() {
        // One bad row must not empty the library.
        val stored = dao.books(id.value).mapNotNull { row ->
            runCatching { ShareWire.json.decodeFromString(ShareBook.serializer(), row.json) }.getOrNull()
        }
        // The cover files are checked off the calling thread.
        val have = io { stored.filter { it.cover && hasPicture(it.key) }.map { it.key }.toSet() }
        synchronized(showing) {
            // Does not set heard, so watch still reads a fresh snapshot before it long-polls.
            wire = stored
            pictures = have
            show()
        }
    }

    /** Keeps the library in step with the station until cancelled. Share failures are reported, not thrown. */
    suspend fun watch() {
        var failures = 0
        // Set when an unreachable station still answered its info check; cleared by
        // the next full pass.
        var probation = false
        while (true) {
            currentCoroutineContext().ensureActive()
            // Sampled before anything blocks, so a nudge during the pass is not missed.
            val from = nudge.value
            followHint()
            val answer = address
            // Which call failed, for the log.
            var at = "snapshot"
            try {
                store()
                if (heard) {
                    val known = row.value.revision
                    at = "events"
                    // Waits up to the pace's wait for a revision other than the known one.
                    val changed = io { client.awaitChange(answer, known, pace.waitSec) }
                    at = "snapshot"
                    // An unchanged revision means the wait ran out. The station still counts as
                    // reachable and covers are still fetched.
                    if (changed != known) read(answer)
                } else {
                    // Nothing read yet: the snapshot is read right away.
                    read(answer)
                }
                reached(Reach.REACHABLE)
                failures = 0
                at = "cover"
                fetchPictures(answer)
                probation = false
                // A full pass skips the backoff and goes straight back to waiting on events.
                continue
            } catch (caught: ShareFailure.NeedsCode) {
                report(ShareLog.listenFailed(id.value, at, answer, caught))
                // Without a read, the stored revision may be stale, so the next pass reads the
                // snapshot instead of long-polling.
                heard = false
                reached(Reach.NEEDS_CODE)
                // Asleep until a new token arrives or the library is nudged.
                combine(token, nudge) { fresh, seq -> fresh != answer.token || seq != from }.first { it }
                continue
            } catch (caught: ShareFailure) {
                report(ShareLog.listenFailed(id.value, at, answer, caught))
                heard = false
                // Probation is granted only on the way down from REACHABLE and only once in a row.
                // A second Unreachable before a full pass falls through to UNREACHABLE.
                if (caught is ShareFailure.Unreachable && !probation && _reach.value == Reach.REACHABLE) {
                    // A station that still answers its info check gets one more pass.
                    if (isThere(answer)) {
                        probation = true
                        report(ShareLog.listenAnswered(id.value, at))
                        continue
                    }
                }
            }
            reached(Reach.UNREACHABLE)
            // Past the end of the list the last pause repeats, and an empty list gives 0. With
            // backoffMs [1000, 5000], failures 0, 1 and 2 wait 1000, 5000 and 5000 ms.
            val pause = pace.backoffMs.getOrElse(failures) { pace.backoffMs.lastOrNull() ?: 0L }
            failures++
            // Waits out the backoff, ending early on a nudge or once the station is reachable.
            withTimeoutOrNull(pause) {
                // REACHABLE can arrive from paired or readNow while this loop waits.
                combine(nudge, reach) { seq, now -> seq != from || now == Reach.REACHABLE }.first { it }
            }
        }
    }

    /** Whether the station at [answer] still serves this library. */
    private suspend fun isThere(answer: ShareAddress): Boolean =
        try {
            io { client.info(answer) }.library == id.value
        } catch (caught: ShareFailure) {
            // Any failure here counts as no.
            report(ShareLog.listenFailed(id.value, "info", answer, caught))
            false
        }

    private fun reached(to: Reach) {
        // Only real transitions are reported, using the value returned from the swap.
        val from = _reach.getAndUpdate { to }
        if (from != to) report(ShareLog.listenReach(id.value, from, to))
    }

    /**
     * A broadcast saw the station at [host]:[port]. A new address is only a hint
     * until [followHint] confirms it serves this library.
     */
    fun seenAt(host: String, port: Int) {
        val known = row.value
        // The stored address is no hint.
        hint = if (known.host == host && known.port == port) null else Hint(host, port)
        // Wakes watch from its backoff or its wait for a code.
        nudge.update { it + 1 }
    }

    /** Checks a hinted address and moves there only if it serves this library. */
    private suspend fun followHint() {
        val hint = hint ?: return
        // A reachable station is not asked about a hint it was already asked about.
        if (hint.tried && _reach.value == Reach.REACHABLE) return
        // Marked before the call, so a hint that fails is not retried while the station stays
        // reachable. While unreachable, it is retried every pass.
        hint.tried = true
        // Asked with the fingerprint this library is pinned to.
        val moved = try {
            val answer = address
            io { client.info(ShareAddress(hint.host, hint.port, answer.fingerprint)) }.library == id.value
        } catch (caught: ShareFailure) {
            false
        }
        // A newer hint replaced this one while the question was out.
        if (moved && this.hint === hint) {
            this.hint = null
            movedTo(hint.host, hint.port)
        }
    }

    /** The station answers on a new address: the row moves with it. */
    internal fun movedTo(host: String, port: Int) {
        val known = row.value
        val now = row.updateAndGet { it.copy(host = host, port = port) }
        // Audio URLs carry the address, so the shown books are rebuilt.
        if (known.host != now.host || known.port != now.port) synchronized(showing) { show() }
        nudge.update { it + 1 }
    }

    /** Asks the station for where to hear [ref] now. */
    fun audioNow(ref: String): String? = client.audioNow(address, ref)

    /** A new token from pairing; the next call carries it. */
    internal fun paired(token: String) {
        this.token.value = token
        // Leaves NEEDS_CODE at once. The next pass either confirms the station or reports the code
        // as needed again.
        if (_reach.value == Reach.NEEDS_CODE) reached(Reach.REACHABLE)
        nudge.update { it + 1 }
    }

    /** Reads the snapshot now, outside the watch loop. */
    internal suspend fun readNow() {
        // Share failures reach the caller. Reach is set to REACHABLE only when the read succeeds.
        read(address)
        reached(Reach.REACHABLE)
    }

    /** Closes persistence: whatever writes after this throws instead of writing. */
    internal suspend fun close() { writing.withLock { closed = true } }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    private suspend fun store() {
        writing.withLock {
            // A CancellationException is not a ShareFailure, so none of watch's catch blocks take
            // it. Once closed, the watch loop ends instead of backing off.
            if (closed) throw CancellationException("forgotten")
            val latest = row.value
            // read also sets saved, so the row it stored is not written a second time here.
            if (latest == saved) return@withLock
            dao.upsertLibrary(latest)
            saved = latest
        }
    }

    /** Reads the station's snapshot, stores it and shows it. */
    private suspend fun read(answer: ShareAddress) {
        val taken = io { client.snapshot(answer) }
        // Another library answered at this address.
        if (taken.library != id.value) throw ShareFailure.NotTheLibrary()
        // Keeps the first book for each key. The stored rows and the cover files are keyed by it.
        val books = taken.books.distinctBy { it.key }
        writing.withLock {
            // Checked again under the lock, so a snapshot that arrives after close is neither
            // stored nor marked as saved.
            if (closed) throw CancellationException("forgotten")
            // The row is updated inside the lock so that what is stored and what is marked saved
            // are the same row.
            val latest = row.updateAndGet { it.copy(name = taken.name, seenAt = clock(), revision = taken.revision) }
            dao.storeSnapshot(latest, books.map { book ->
                RemoteBookEntity(id.value, book.key, ShareWire.json.encodeToString(ShareBook.serializer(), book))
            })
            saved = latest
        }
        _name.value = taken.name
        // Covers of books no longer listed leave the shown set.
        val gone = synchronized(showing) {
            val all = books.filter { it.cover }.map { it.key }.toSet()
            val gone = pictures - all
            wire = books
            // Only keys still listed with a cover keep their shown picture.
            pictures = pictures intersect all
            // Covers the station had none for are asked for again after every read.
            noPicture.clear()
            show()
            gone
        }
        // Set only after the snapshot is stored and shown. If the read fails, the next pass reads
        // again instead of waiting on events.
        heard = true
        // Covers of books that left the station are deleted from disk.
        if (gone.isNotEmpty()) io { gone.forEach { runCatching { covers.file(id, it).delete() } } }
    }

    /** Fetches the covers not yet on disk, repainting the books in batches. */
    private suspend fun fetchPictures(answer: ShareAddress) {
        val missing = synchronized(showing) {
            // The missing keys are taken once under the lock. Covers that change during the pass
            // are handled by the next pass.
            wire.filter { it.cover && it.key !in pictures && it.key !in noPicture }.map { it.key }
        }
        var fetched = 0
        try {
            for (key in missing) {
                currentCoroutineContext().ensureActive()
                // A refused code ends the pass; any other failure stops it until the
                // next one.
                val has = try {
                    io { fetchPicture(answer, key) }
                } catch (refused: ShareFailure.NeedsCode) {
                    // Rethrown so that watch handles it as NeedsCode. The finally below still
                    // shows the covers already fetched.
                    throw refused
                } catch (caught: ShareFailure) {
                    report(ShareLog.listenFailed(id.value, "cover", answer, caught))
                    break
                }
                if (has) {
                    synchronized(showing) {
                        pictures = pictures + key
                        // Repaints every 20 covers, not per cover.
                        if (++fetched % SHOW_EVERY == 0) show()
                    }
                } else {
                    // Not asked for again until the next read.
                    synchronized(showing) { noPicture.add(key) }
                }
            }
        } finally {
            // Shows the covers the last batch left unshown, also when the pass fails.
            if (fetched % SHOW_EVERY != 0) synchronized(showing) { show() }
        }
    }

    /** Downloads one cover through a `.part` file; false when the station has none. */
    private fun fetchPicture(answer: ShareAddress, key: String): Boolean {
        // A closed library writes nothing.
        if (closed) return false
        val file = covers.file(id, key)
        // The `.part` sits in the cover's own directory, so the move below stays in that
        // directory.
        val part = File(file.parentFile, file.name + ".part")
        try {
            file.parentFile?.mkdirs()
            val got = part.outputStream().use { client.cover(answer, key, it) }
            if (!got) return false
            // The library could have closed while the file was being written.
            if (closed) return false
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return true
        } catch (_: IOException) {
            // Incomplete art must never surface: the `.part` never becomes the file.
            return false
        } finally {
            // After a successful move nothing is left to delete. After a refusal or an error, this
            // removes the partial file.
            runCatching { part.delete() }
        }
    }

    private fun hasPicture(key: String): Boolean =
        runCatching { covers.file(id, key).let { it.isFile && it.length() > 0 } }.getOrDefault(false)

    private fun show() {
        // One address for every audio URL of this pass.
        val answer = address
        snapshot.replace(
            wire.map { ShareWire.fromWire(it, { ordinal -> client.audioRef(answer, id.value, it.key, ordinal) }, if (it.key in pictures) covers.uri(covers.file(id, it.key)) else null) },
            wire.mapNotNull(ShareWire::rating),
        )
    }

    private companion object {
        // Covers fetched between repaints.
        const val SHOW_EVERY = 20
    }
}
