package galvinix.app.share

import galvinix.app.library.Libraries
import galvinix.app.library.Library
import galvinix.app.library.LibraryId
import galvinix.app.share.store.RemoteDao
import galvinix.app.share.store.RemoteLibraryEntity
import galvinix.app.share.store.RemoteTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Keeps the paired remote libraries: their stored rows and tokens, and a watch job for each. */
class RemoteLibraries(
    private val dao: RemoteDao,
    private val tokens: RemoteTokens,
    private val client: ShareClient,
    private val covers: CoverFiles,
    private val libraries: Libraries,
    private val scope: CoroutineScope,
    private val pace: WatchPace = WatchPace(),
    private val clock: () -> Long = RemoteLibrariesClock,
    private val report: (String) -> Unit = {},
) {
    private val entries = ConcurrentHashMap<String, Entry>()

    fun byId(id: LibraryId): RemoteLibrary? = entries[id.value]?.library

    /** The remote library and audiobook a URL belongs to, or null when no known library matches. */
    fun resolve(url: String): Pair<RemoteLibrary, String>? {
        // The URL must name a known library id, and that library must also resolve the audiobook;
        // otherwise the result is null.
        val library = entries[client.audioLibrary(url) ?: return null]?.library ?: return null
        return library to (library.audioNow(url) ?: return null)
    }

    // Hands the latest discovery results to the move tracker.
    fun found(now: List<FoundLibrary>) = moves.seen(now)

    // Tells a known library where it was seen; true when the id is known.
    private val moves =
        FoundMoves { found ->
            entries[found.id]?.library?.let {
                it.seenAt(found.host, found.port)
                true
            } ?: false
        }

    // Serializes restore, add, the token write of enterCode, and forget.
    private val changing = Mutex()

    private class Entry(val library: RemoteLibrary, val watching: Job)

    // Rebuilds every stored remote library not known yet and starts watching it.
    suspend fun restore() = changing.withLock {
        dao.libraries()
            .forEach { row ->
                if (row.library.isEmpty() || entries.containsKey(row.library)) return@forEach
                val token = io { tokens.token(row.library) }
                val library = RemoteLibrary(row, dao, client, covers, pace, clock, token, report, libraries.local.marks)
                library.loadStored()
                know(library)
            }
    }

    /** Pairs with the share at host:port and registers its library, or updates the known one with the same id. */
    suspend fun add(host: String, port: Int, code: String, device: String): RemoteLibrary {
        // Pairing and the info call run outside the lock, so slow network calls never block
        // restore or forget; nothing is stored if either one fails.
        val paired = io { client.pair(host, port, code, device) }
        val info = io { client.info(paired) }
        // A blank or overlong id is rejected before any token, row or entry is written.
        if (info.library.isBlank() || info.library.length > MAX_ID) throw ShareFailure.Unreachable(null)

        return changing.withLock {
            entries[info.library]?.library?.let { known ->
                // A host with another fingerprint answering for a known id is refused.
                if (!known.address.fingerprint.equals(paired.fingerprint, ignoreCase = true)) {
                    throw ShareFailure.NotTheLibrary()
                }
                // Same library at a new address: keep its row, move it and take the new token.
                io { tokens.put(info.library, paired.token) }
                known.movedTo(host, port)
                known.paired(paired.token)
                return@withLock known
            }

            // A new row starts with the current clock time and a zero last field.
            val row = RemoteLibraryEntity(info.library, info.name, host, port, paired.fingerprint, clock(), 0)
            io { tokens.put(info.library, paired.token) }
            dao.upsertLibrary(row)
            val library = RemoteLibrary(row, dao, client, covers, pace, clock, paired.token, report, libraries.local.marks)
            library.loadStored()
            try {
                library.readNow()
            } catch (_: ShareFailure) {
                // A failed first read does not undo the pairing.
            }
            know(library)
            library
        }
    }

    /** Pairs a known library again with a new code; the host must keep its fingerprint. */
    suspend fun enterCode(id: LibraryId, code: String, device: String) {
        val library = byId(id) ?: return
        val address = library.address
        io { client.info(address) } // result unused; the call only has to succeed

        val paired = io { client.pair(address.host, address.port, code, device) }
        if (!paired.fingerprint.equals(address.fingerprint, ignoreCase = true)) {
            throw ShareFailure.NotTheLibrary()
        }

        // Stores the token only while this same object is still registered, so a forget that ran
        // during the unlocked pairing is not undone by a stored token.
        changing.withLock { if (entries[id.value]?.library === library) io { tokens.put(id.value, paired.token) } }
        library.paired(paired.token)
    }

    /** Removes a remote library with its watch, row, token and covers; local libraries are ignored. */
    suspend fun forget(id: LibraryId, leaving: suspend (Library) -> Unit) {
        if (id.isLocal) return
        changing.withLock {
            // The library leaves the public list first, then its watch is cancelled and it is
            // closed, before the stored row, token and covers go.
            libraries.remove(id, leaving)
            val entry = entries.remove(id.value)
            entry?.watching?.cancel()
            entry?.library?.close()
            dao.deleteLibrary(id.value)
            io { tokens.remove(id.value) }
            io { covers.delete(id) }
        }
    }

    private fun know(library: RemoteLibrary) {
        libraries.add(library)
        // The watch runs in the shared scope until forget cancels it; re-adding a known id never
        // reaches here.
        entries[library.id.value] = Entry(library, scope.launch(block = RemoteLibraryWatch(library)))
    }

    // Blocking store and network calls run on the IO dispatcher, off the caller's thread.
    internal suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO, BlockingCall(block))

    private companion object {
        /** Longest library id accepted from a share. */
        const val MAX_ID = 200
    }
}
