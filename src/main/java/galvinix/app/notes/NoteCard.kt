package galvinix.app.notes

// One row in the notes list: the note's uid, its title, whether it has none, the date it was last
// changed and a short preview of its text.
data class NoteCard(
    val uid: String,
    val title: String,
    val untitled: Boolean,
    val date: String,
    val preview: String,
)
