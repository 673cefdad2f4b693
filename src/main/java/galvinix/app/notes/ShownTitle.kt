package galvinix.app.notes

// The title shown for a note, and whether the note has no title of its own.
data class ShownTitle(
    val text: String,
    val untitled: Boolean,
)
