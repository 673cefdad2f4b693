package galvinix.app.backup

/**
 * The follow-up a load or its undo hands back: the books whose listening state changed
 * (their players reload it), and whether remote libraries were added or removed.
 */
data class LoadDone(
    val progressChanged: List<String>,
    val librariesChanged: Boolean,
)
