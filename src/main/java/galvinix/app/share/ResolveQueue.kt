/*
 * Hands queued items to ask one at a time; the next item waits until done is called, and drop
 * removes only items not yet asked.
 */
package galvinix.app.share

import kotlin.collections.ArrayDeque

/**
 * Lookups run one at a time.
 */
class ResolveQueue<T>(
    private val ask: (T) -> Unit,
) {
    private val waiting = ArrayDeque<T>()
    private var busy = false

    @Synchronized
    fun add(item: T) {
        waiting.addLast(item)
        if (!busy) next()
    }

    @Synchronized
    fun done() {
        busy = false
        next()
    }

    @Synchronized
    fun drop(gone: (T) -> Boolean) {
        waiting.removeAll(gone)
    }

    private fun next() {
        while (!busy) {
            val item = waiting.removeFirstOrNull() ?: return
            busy = true
            try {
                ask(item)
            } catch (e: Exception) {
                // A throwing ask counts as finished, so the loop moves on.
                busy = false
            }
        }
    }
}
