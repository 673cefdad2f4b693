package galvinix.app.sync

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Agrupa los pedidos de sync: espera waitMs tras el ultimo poke y corre una sola vuelta a la vez.
// Un poke con el sync en vuelo queda anotado y una sola vuelta mas lo toma.
internal class SyncSoon(
    private val scope: CoroutineScope,
    private val waitMs: Long = WAIT_MS,
    private val onError: suspend (Exception) -> Unit = {},
    // No se traga los fallos sin rastro.
    private val log: (Throwable) -> Unit = { it.printStackTrace() },
    private val sync: suspend () -> Unit,
) {
    // Una sola cola y una sola vuelta: dobles guardados en rafaga no sincronizan dos veces.
    private val lock = Any()
    private var waiting: Job? = null
    private var turn = 0
    private var running = false
    private var again = false

    fun poke() {
        synchronized(lock) {
            if (!running) { schedule(); return }
            // Hay un sync en curso: se vuelve a programar cuando termine.
            again = true
        }
    }

    private fun schedule() {
        waiting?.cancel()
        // Cancelling alone can miss a launch whose delay already ended, so the turn number makes
        // that launch return without syncing.
        turn++
        val mine = turn
        waiting = scope.launch {
            delay(waitMs)
            run(mine)
        }
    }

    private suspend fun run(mine: Int) {
        synchronized(lock) {
            // Me pisaron durante la espera: la cola manda, y para entonces ya esta reprogramada.
            if (mine != turn || running) return
            running = true
            // Clearing this keeps the reschedule in finally from cancelling the coroutine it is
            // running in.
            waiting = null
        }
        // Cancellation is rethrown untouched so it never reaches onError.
        try {
            sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            try {
                onError(e)
            } catch (inner: Exception) {
                // A failing onError is only logged, so finally still clears running and handles a
                // pending poke.
                if (inner is CancellationException) throw inner
                log(inner)
            }
        } finally {
            // This also runs on cancellation, so running never stays stuck true.
            synchronized(lock) {
                running = false
                // Un guardado en medio del sync espera su turno: despues, no encima.
                if (again) {
                    again = false
                    schedule()
                }
            }
        }
    }

    companion object {
        const val WAIT_MS = 3_000L
    }
}
