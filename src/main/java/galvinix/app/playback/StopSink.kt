/*
 * Receives the trace's writes: each stop is recorded unsettled, then settled later.
 */
package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId

/**
 * Where the trail's writes go.
 */
interface StopSink {
    fun record(library: LibraryId, stop: StopEntity)
    /**
     * [at] is the recorded stop's own [at], identifying which stop to settle.
     */
    fun settle(library: LibraryId, bookKey: String, at: Long)
}
