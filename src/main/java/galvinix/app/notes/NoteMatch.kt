package galvinix.app.notes

// One search hit: the note's uid, the title to show for it and the snippet of text the match was found in.
data class NoteMatch(
    val uid: String,
    val title: ShownTitle,
    val snippet: String,
)
