package galvinix.app.library

import galvinix.app.share.RemoteLibraries
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class LibrarySession(
    private val libraries: Libraries,
    private val remote: () -> RemoteLibraries,
    private val last: LastLibrary,
    private val leave: suspend (Library) -> Unit,
    private val moveMarks: suspend () -> Unit = {},
) {
    // Completed once start() has finished, whether it succeeded or failed.
    private val started = CompletableDeferred<Unit>()

    suspend fun start() {
        try {
            var moveError: Exception? = null
            try {
                moveMarks()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (moveFailure: Exception) {
                moveError = moveFailure
            }
            // The library starts even when moving the marks failed.
            try {
                remote().restore()
                libraries.startIn(last.get())
            } catch (startFailure: Exception) {
                // A failure of moving the marks is kept as suppressed on the later failure.
                moveError?.let { if (startFailure !is CancellationException) startFailure.addSuppressed(it) }
                throw startFailure
            }
            // A failure of moving the marks is raised only after the library has started.
            moveError?.let { throw it }
        } finally {
            // Completing in finally lets awaitStart() callers resume after a failed start instead
            // of waiting out the timeout.
            started.complete(Unit)
        }
    }

    // null when start() hasn't finished within maxMs.
    suspend fun awaitStart(maxMs: Long = START_WAIT_MS): Unit? = withTimeoutOrNull(maxMs) { started.await() }

    companion object {
        const val START_WAIT_MS = 5_000L
    }

    // Only a library that opened is remembered for the next start.
    suspend fun switchTo(id: String): Boolean =
        libraries.switchTo(LibraryId(id), leave).also { opened -> if (opened) last.set(id) }

    // If the forgotten library was the remembered one, the active library is remembered instead.
    suspend fun forget(id: String) {
        remote().forget(LibraryId(id), leave)
        if (last.get() == id) last.set(libraries.active.value.id.value)
    }
}
