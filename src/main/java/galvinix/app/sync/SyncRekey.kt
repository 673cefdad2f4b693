package galvinix.app.sync

object SyncRekey {

    fun apply(state: SyncState, map: Map<String, String>): SyncState {
        // An empty map returns the state as given, skipping the merge pass.
        if (map.isEmpty()) return state

        // Remap key-bearing records by following the rekey chain. Records
        // whose key has no mapping pass through untouched.
        fun mapKey(k: String) = applyKey(map, k)

        val progress = state.progress.map { it.copy(bookKey = mapKey(it.bookKey)) }
        val readMarks = state.readMarks.map { it.copy(bookKey = mapKey(it.bookKey)) }
        val stops = state.stops.map { it.copy(bookKey = mapKey(it.bookKey)) }
        val bookmarks = state.bookmarks.map { it.copy(bookKey = mapKey(it.bookKey)) }
        val books = state.books.map { it.copy(bookKey = mapKey(it.bookKey)) }
        val notes = state.notes.map { it.copy(bookKey = mapKey(it.bookKey)) }
        // Read tombstone ids are remapped whole. Stop tombstone ids have their
        // suffix after the last '|' remapped. All other tombstones are kept as is.
        val tombstones = state.tombstones.map {
            when (it.kind) {
                "read" -> it.copy(id = mapKey(it.id))
                "stop" -> if ('|' in it.id)
                    // Only the text after the last '|' is treated as a book key, so "p|a" with a→b
                    // becomes "p|b".
                    it.copy(id = it.id.substringBeforeLast('|') + "|" + mapKey(it.id.substringAfterLast('|')))
                else it
                else -> it
            }
        }
        val moved = state.copy(
            progress = progress,
            readMarks = readMarks,
            stops = stops,
            bookmarks = bookmarks,
            tombstones = tombstones,
            books = books,
            notes = notes,
        )
        // Merge with an empty state so records that now share a key are
        // combined.
        return SyncMerge.merge(moved, SyncState())
    }

    /// Follow the rekey chain from [k] to its current key (the cap guards a
    /// map with a cycle).
    private fun applyKey(map: Map<String, String>, k: String): String {
        var cur = k
        // Stops at the first key with no mapping or a mapping to itself, so a→b, b→c turns "a"
        // into "c". After 8 hops the key reached is returned even if the chain continues.
        repeat(8) { cur = map[cur]?.takeIf { nxt -> nxt != cur } ?: return cur }
        return cur
    }
}
