package galvinix.app.share

import galvinix.app.library.LibraryId

/**
 * One row of the library chooser: the local library (no [name]), a remembered one, or one only
 * [discovered] on the network; [reach] says why a remembered one is away.
 */
data class LibraryRow(
    val id: LibraryId,
    val name: String?,
    val active: Boolean,
    val discovered: FoundLibrary?,
    val reach: Away? = null,
)
