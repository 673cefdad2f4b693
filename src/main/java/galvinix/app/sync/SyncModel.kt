package galvinix.app.sync

// Keeps only the categories selected in `kinds`; tombstones are kept only when their category is selected.
fun SyncState.only(kinds: SyncKinds): SyncState = copy(
    progress = if (kinds.progress) progress else emptyList(),
    readMarks = if (kinds.progress) readMarks else emptyList(),
    stops = if (kinds.progress) stops else emptyList(),
    bookmarks = if (kinds.bookmarks) bookmarks else emptyList(),
    notes = if (kinds.notes) notes else emptyList(),
    listening = if (kinds.statistics) listening else emptyList(),
    settings = if (kinds.settings) settings else emptyList(),
    tombstones = tombstones.filter { when (it.kind) { "bookmark" -> kinds.bookmarks; "note" -> kinds.notes; else -> kinds.progress } },
)
