package galvinix.app.widget

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * One slot of loaded-by-key state: fetch under a new key replaces it, and re-fetching the key in hand
 * hands back what's already here.
 *
 * Only the one slot's worth is kept, whatever keys keep getting asked for.
 */
class LastLoaded<K, V>(private val load: suspend (K) -> V?) {
    private var last: Pair<K, V>? = null

    suspend fun get(key: K): V? {
        last?.let { (k, v) -> if (k == key) return v }
        // A null result isn't cached and leaves the previous slot in place, so the same key gets
        // loaded again next time.
        val value = load(key) ?: return null
        // A load that finished after its caller was cancelled isn't cached.
        currentCoroutineContext().ensureActive()
        last = key to value
        return value
    }
}
