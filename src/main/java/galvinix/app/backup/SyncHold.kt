package galvinix.app.backup

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** Runs backup sync passes, skipping them while [held] is true and calling [poke] once the hold clears. */
class SyncHold(
  scope: CoroutineScope,
  private val held: StateFlow<Boolean>,
  private val poke: () -> Unit,
) {
  private val running = MutableStateFlow(0)

  private val pending = AtomicBoolean(false)
  internal val holding = AtomicBoolean(false)

  init {
    scope.launch {
      held.collect { new ->
        if (new) holding.set(true) else release()
      }
    }
  }

  internal fun release() {
    if (held.value) return
    val asked = pending.getAndSet(false)
    val ended = holding.getAndSet(false)
    // Also pokes when a hold ends with no skipped pass.
    if (asked || ended) poke()
  }
  /**
   * Runs [sync] unless [held] is true; in that case it skips and marks a pass as pending so [poke] is called
   * once the hold clears. Returns true when it ran.
   */
  suspend fun run(sync: suspend () -> Unit): Boolean {
    // Counted before the hold check, so awaitIdle also waits out skipped passes.
    running.update { it + 1 }
    try {
      return if (held.value) {
        pending.set(true)
        // Re-checks after marking the pass pending: if the hold cleared between the read above and
        // the set, the collector's release may already have run and missed the flag.
        release()
        false
      } else {
        sync()
        true
      }
    } finally {
      running.update { it - 1 }
    }
  }

  /** Suspends until no pass is running. */
  suspend fun awaitIdle() {
    running.first { it == 0 }
  }
}
