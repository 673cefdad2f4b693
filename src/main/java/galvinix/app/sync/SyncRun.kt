package galvinix.app.sync

import java.io.IOException
import java.util.concurrent.CancellationException

object SyncRun {
    /**
     * Opens the store with [open] and hands it to [run]. An I/O or security failure
     * while opening is reported as a folder error. Any other failure is passed to
     * [log] and reported as failed, based on [previous]. Cancellation is rethrown.
     */
    suspend fun <S> guarded(
        previous: SyncReport?,
        now: () -> Long,
        open: suspend () -> S,
        log: (Exception) -> Unit = {},
        run: suspend (S) -> SyncReport,
    ): SyncReport =
        try {
            val store =
                try {
                    // Only opening maps I/O and security errors to a folder error; the same errors
                    // thrown by run fall to the general catch.
                    open()
                } catch (_: IOException) {
                    return folder(now)
                } catch (_: SecurityException) {
                    return folder(now)
                }
            run(store)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log(e)
            SyncReport.failed(previous)
        }

    /** Report for a store that could not be opened. */
    private fun folder(now: () -> Long): SyncReport = SyncReport(at = now(), error = SyncReport.Error.FOLDER)
}
