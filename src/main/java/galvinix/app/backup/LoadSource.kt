package galvinix.app.backup

import java.io.InputStream

/** Where a backup is loaded from. */
sealed interface LoadSource {
    /** A backup with the given [name] in the current folder slot. */
    data class InFolder(val name: String) : LoadSource

    /** A user-picked file; [open] reads the chosen file. */
    data class Picked(val open: () -> InputStream) : LoadSource
}
