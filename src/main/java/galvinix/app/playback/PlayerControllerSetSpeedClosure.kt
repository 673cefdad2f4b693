/*
 * Suspending action holding a store and a progress entity; invoking it saves that entity, and each
 * repeated call saves it again.
 */
package galvinix.app.playback

import galvinix.app.data.ProgressEntity
import kotlinx.coroutines.CoroutineScope

internal class PlayerControllerSetSpeedClosure(
    private val store: PlayerStore,
    private val entity: ProgressEntity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.saveProgress(entity)
    }
}
