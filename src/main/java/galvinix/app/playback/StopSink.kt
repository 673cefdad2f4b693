package galvinix.app.playback

import galvinix.app.data.StopEntity
import galvinix.app.library.LibraryId

/**
 * Where the trail's writes go.
 */
interface StopSink {
    fun record_N6hN9XE(library: LibraryId, stop: StopEntity)
    fun settle__1lZvrY(library: LibraryId, bookKey: String, at: Long)
}
