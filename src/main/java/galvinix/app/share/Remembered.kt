package galvinix.app.share

import galvinix.app.library.LibraryId

/** A followed library as the chooser lists it: where it was last and whether it answers. */
data class Remembered(val id: LibraryId, val name: String, val host: String, val port: Int, val reach: Reach)
