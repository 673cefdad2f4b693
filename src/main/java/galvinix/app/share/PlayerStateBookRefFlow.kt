/*
 * Adapts player states into references to their current books, with null when a state has no book
 * key; each collection re-collects the source.
 */
package galvinix.app.share

import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStateBookRefFlow(private val source: Flow<PlayerState>) : Flow<BookRef?> {
    override suspend fun collect(collector: FlowCollector<BookRef?>) {
        return source.collect(PlayerStateBookRefCollector(collector))
    }
}
