package galvinix.app.share

import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerState

import kotlinx.coroutines.flow.FlowCollector

/** Maps each player state to the reference of its current book, or null when no book is set. */
internal class PlayerStateBookRefCollector(
    private val collector: FlowCollector<BookRef?>,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // A null bookKey emits null instead of skipping the state, and the library is then
        // ignored.
        return collector.emit(value.bookKey?.let { key -> BookRef(value.library, key) })
    }
}
