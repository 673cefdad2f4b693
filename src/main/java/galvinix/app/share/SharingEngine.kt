/*
 * Starts and stops a sharing server and publishes its status through two state flows: one for the
 * running state and one for a note the user should see. start loads the stored code, tokens,
 * library id and identity, binds a ShareServer to the local address or to all interfaces, and
 * holds an awake lock while it runs. Background tasks run in a per-run scope that end cancels and
 * waits for. start, stop, lost and newCode all take the same mutex, so a teardown never
 * interleaves with a start.
 */
package galvinix.app.share

import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharingEngine(
    internal val store: ShareStore,
    private val source: ShareSourceFactory,
    internal val network: () -> ShareNetwork,
    private val awake: () -> ShareAwake,
    internal val announcer: ShareAnnouncer,
    internal val log: (String) -> Unit,
    private val scope: CoroutineScope,
    private val ports: IntRange = PORTS,
    private val clock: () -> Long = SharingEngineClock,
    internal val states: MutableStateFlow<ShareState> = MutableStateFlow(ShareState())
) {

    private val mutex = Mutex()
    /**
     * The current run, or null when not sharing; it is read and written only while the mutex is
     * held.
     */
    private var run: Run? = null
    private val noted = MutableStateFlow<ShareNote?>(null)
    val state: StateFlow<ShareState> = states
    val note: StateFlow<ShareNote?> = noted

    /**
     * True while stop is in progress; it is set outside the mutex, so other threads can see it
     * while stop waits for the lock.
     */
    @Volatile
    var ending: Boolean = false
        private set

    internal class Run(val server: ShareServer,
        val access: ShareAccess,
        val scope: CoroutineScope,
        val awake: ShareAwake) { var watch: AutoCloseable? = null }

    fun clearNote() {
        noted.value = null
    }

    /**
     * Clears the stored switch and returns false, so start can return the result of this call as
     * its own.
     */
    suspend fun refuse(why: ShareNote): Boolean { store.setEnabled(false); noted.value = why; return false }

    suspend fun start(bindAll: Boolean): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A repeat start while a run exists does nothing and reports success.
            if (run != null) return@withLock true
            val local = network().address()
            if (local == null && !bindAll) return@withLock refuse(ShareNote.NO_NETWORK)
            val runScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val awake = awake()
            try {
                // A missing access, library id or identity throws IllegalStateException, which the
                // generic catch below turns into the FAILED note.
                val kept = checkNotNull(store.access())
                val access = ShareAccess(kept.code, kept.tokens, clock)
                val lid = checkNotNull(store.libraryId())
                val src = source.open(lid, store.name, store.name.first(), runScope)
                val identity = checkNotNull(store.identity())
                // 0.0.0.0 when binding every interface
                val srv = ShareServer(identity, access, src, if (bindAll) InetAddress.getByAddress(ByteArray(4)) else local!!, report = log)
                awake.hold()
                // The server picks a port from the range; the default PORTS gives 47824 to 47834.
                val port = srv.start(ports.first, ports.last)
                val r = Run(srv, access, runScope, awake)
                // run is set only after the port is bound, so an earlier failure leaves abandon
                // with nothing to stop, and it only releases the awake lock.
                run = r
                log(ShareLog.sharingStarted(port, bindAll, identity.fingerprint))
                runScope.launch(block = SaveAccessTask(access, this@SharingEngine))
                store.setEnabled(true)
                noted.value = null
                states.value = ShareState(true, local?.hostAddress ?: LOOPBACK, port, 0)
                runScope.launch(block = AnnounceTask(this@SharingEngine, lid, port, bindAll, local))
                runScope.launch(block = ListenerCountTask(srv, this@SharingEngine))
                // The callback launches on the engine's scope, so the address check is not
                // cancelled when end cancels runScope.
                if (!bindAll) r.watch = network().watch { scope.launch(block = AddressCheckTask(this@SharingEngine, local, r)) }
                true
            } catch (e: CancellationException) {
                // Cleanup runs first, then the cancellation is rethrown instead of becoming a
                // FAILED note.
                runScope.cancel(); abandon(awake); throw e
            } catch (e: Exception) {
                runScope.cancel(); abandon(awake)
                log(ShareLog.sharingNotStarted(e)); refuse(ShareNote.FAILED)
            }
        }
    }

    private fun abandon(awake: ShareAwake) { val r = run; run = null; try { r?.let { r ->
        runCatching { r.watch?.close() }
        runCatching { r.server.stop() }
        states.value = ShareState()
    } } finally { awake.release() } }

    /**
     * With keepSwitch true the stored switch stays on and the reason defaults to SERVICE_ENDED.
     */
    suspend fun stop(keepSwitch: Boolean = false, reason: ShareEnd = if (keepSwitch) ShareEnd.SERVICE_ENDED else ShareEnd.SWITCHED_OFF) {
        ending = true
        try {
            withContext(Dispatchers.IO) { mutex.withLock { end(run, keepSwitch, null, reason) } }
        }
        finally { ending = false }
    }

    internal suspend fun lost(r: Run, reason: ShareEnd) {
        withContext(Dispatchers.IO) {
            // The identity check stops a stale Run from ending a newer one.
            mutex.withLock { if (run === r) end(r, false, ShareNote.LEFT_NETWORK, reason) }
        }
    }

    private suspend fun end(r: Run?, keep: Boolean, showNote: ShareNote?, reason: ShareEnd) {
        if (!keep) store.setEnabled(false)
        if (r == null) return
        run = null
        try {
            runCatching { r.watch?.close() }
            r.server.stop()
            // The run's tasks are cancelled and joined before the access state is saved, so none
            // can change it afterwards.
            r.scope.coroutineContext[Job]?.cancelAndJoin()
            store.saveAccess(r.access.state.value)
        } catch (e: Throwable) {
            // On failure the state is still reset and the lock released, but no note is shown.
            states.value = ShareState(); r.awake.release(); log(ShareLog.sharingStopped(reason.words)); throw e
        }
        states.value = ShareState(); r.awake.release(); log(ShareLog.sharingStopped(reason.words))
        showNote?.let { noted.value = it }
    }

    suspend fun newCode() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val r = run
                if (r != null) {
                    // Both branches save an empty token set, which drops every previously issued
                    // token.
                    store.saveAccess(ShareAccessState(r.access.newCode(), emptySet()))
                } else {
                    // With no stored access, a new code is made from an empty one.
                    val new = ShareAccess(store.access()?.code.orEmpty(), clock = clock).newCode()
                    store.saveAccess(ShareAccessState(new, emptySet()))
                }
            }
        }
    }

    /**
     * Only the stored name changes; a running source keeps the name it was opened with.
     */
    suspend fun rename(name: String) { store.setName(name) }

    companion object {
        val PORTS = IntRange(47824, 47834)
        const val LOOPBACK = "127.0.0.1"
    }
}
