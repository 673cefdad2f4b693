package galvinix.app.share

import galvinix.app.library.LibraryId

/** Pure decisions behind the library chooser. */
object LibrarySelection {
    /** A trailing arrow is rendered while searching or while a remote library is active. */
    fun arrow(searching: Boolean, remoteActive: Boolean): Boolean = searching || remoteActive

    /** The local library first, then the remembered libraries and the found ones not already
     *  remembered (by id or by a reachable place), sorted by name and then by id. */
    fun rows(
        remembered: List<Remembered>,
        found: List<FoundLibrary>,
        active: LibraryId,
    ): List<LibraryRow> {
        val rows = remembered.map {
            LibraryRow(
                id = it.id,
                name = it.name,
                active = it.id == active,
                discovered = null,
                reach = LibraryReach.away(it.reach),
            )
        }
        val haveIds = rows.map { it.id.value }.toSet()
        // Only remembered libraries with a host, a positive port and a REACHABLE or NEEDS_CODE
        // reach claim their place, so unreachable ones never hide a found library there.
        val havePlaces = remembered.asSequence()
            .filter { it.host.isNotEmpty() && it.port > 0 && (it.reach == Reach.REACHABLE || it.reach == Reach.NEEDS_CODE) }
            .map { place(it.host, it.port) }
            .toSet()
        // Found entries with an empty id are dropped, and for a repeated id the first one is kept.
        val rest = found
            .filter { it.id.isNotEmpty() && it.id !in haveIds && place(it.host, it.port) !in havePlaces }
            .distinctBy { it.id }
            .map { LibraryRow(LibraryId(it.id), it.name, false, it) }
        // The local row stays first, outside the sort; a null name sorts as empty text.
        return listOf(LibraryRow(LibraryId.LOCAL, null, active.isLocal, null)) + (rows + rest).sortedWith(compareBy<LibraryRow, String>(String.CASE_INSENSITIVE_ORDER) { it.name.orEmpty() }.thenBy { it.id.value })
    }

    /** A place canonically: IPv6 hosts may be written bracketed, and case does not matter.
     *  The port is part of the place, so co-hosted servers differ. */
    private fun place(host: String, port: Int) = host.removePrefix("[").removeSuffix("]").lowercase() to port
}
