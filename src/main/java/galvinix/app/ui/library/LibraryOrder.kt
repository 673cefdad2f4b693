package galvinix.app.ui.library

/**
 * The pure ordering/sectioning heart of the library screen. One input (the filtered row list) +
 * one output (the section list) — no Compose, no IO, so it is exhaustively testable.
 *
 * One shared section model, two treatments inside it: TITLE/ADDED are a single flat "All books"
 * section; AUTHOR fans out one section per author plus an "Unknown author" section. A
 * Recently-played section leads the list whenever some row has been played and no search is
 * active; while searching there is no such section.
 *
 * Title and Author are alphabetical on the title / author name, folded for accents via
 * [LibraryFilter.fold]. Recently-played is the deliberate carve-out: recency, not alphabet.
 */
object LibraryOrder {
    /** Recently-played: newest first by last played, at most [MAX_RECENT] rows; [DEFAULT_RECENT]
     *  is the shown size when nothing else is asked for. */
    const val MAX_RECENT = 10
    const val DEFAULT_RECENT = 3

    /** Keep a (possibly hand-edited) settings value inside [1, MAX_RECENT]. */
    fun clampRecent(n: Int): Int = n.coerceIn(1, MAX_RECENT)

    fun sections(
        rows: List<LibraryRow>,
        view: LibraryView = LibraryView.TITLE,
        /** Flips the per-view direction (Title Z→A; Author last→first; Added newest-first).
         *  Recently-played always stays newest-first. */
        descending: Boolean = false,
        /** While searching there is no Recently-played section; every row goes to the view's
         *  sections, so nothing appears twice. */
        searching: Boolean = false,
        /** How many rows Recently-played shows. Clamped to [1, MAX_RECENT] so a hand-edited
         *  settings file cannot empty or overflow the section. */
        recentShown: Int = DEFAULT_RECENT,
        /** Empties the Recently-played section (its header stays); its rows then sort into the
         *  sections below. */
        recentCollapsed: Boolean = false,
    ): List<LibrarySection> {
        // Searching skips recency entirely, so no Recently-played section is built and every row
        // flows to the sections below.
        val played = if (searching) emptyList() else recentOrder(rows)
        val recent = if (recentCollapsed) emptyList()
            else played.take(clampRecent(recentShown))
        val recentKeys = recent.mapTo(HashSet()) { it.book.bookKey }
        // Only the rows actually shown in Recently-played are removed from the sections below.
        // When the section is collapsed, the key set is empty and every row stays below.
        val rest = rows.filterNot { it.book.bookKey in recentKeys }
        val below = when (view) {
            // Reversing the whole list also reverses the raw-title tie-break.
            LibraryView.TITLE -> single(alphabetical(rest).let { if (descending) it.reversed() else it })
            LibraryView.AUTHOR -> authorSections(rest, descending)
            LibraryView.ADDED -> single(byAdded(rest, descending))
        }
        // The header depends on played, not on recent, so a collapsed section still appears,
        // empty.
        return listOfNotNull(if (played.isNotEmpty()) LibrarySection(SectionKind.RECENT, recent) else null)
            .plus(below)
    }

    /** The section interaction: a tap on the ACTIVE view flips its direction; a tap on another
     *  view selects it in ITS default direction. Pure state in, state out. */
    fun tap(
        current: LibraryView,
        descending: Boolean,
        tapped: LibraryView,
    ): Pair<LibraryView, Boolean> =
        if (tapped == current) current to !descending else tapped to false

    /** Result count: books, not (section × book) cells — a book can repeat under several
     *  sections. */
    fun distinctBooks(sections: List<LibrarySection>): Int =
        sections.flatMap { it.rows }.distinctBy { it.book.bookKey }.size

    /** The rows as one section, or nothing if they are empty. */
    private fun single(rows: List<LibraryRow>): List<LibrarySection> =
        if (rows.isEmpty()) emptyList() else listOf(LibrarySection(SectionKind.ALL, rows))

    /**
     * The filter guarantees that progress and lastPlayedAt are non-null here. Ties on lastPlayedAt
     * keep their input order because the sort is stable.
     */
    private fun recentOrder(rows: List<LibraryRow>): List<LibraryRow> =
        rows.filter { it.progress?.lastPlayedAt != null }
            .sortedByDescending { it.progress!!.lastPlayedAt!! }
            .take(MAX_RECENT)

    /** Alphabetical by the accent-folded title, the raw title as tie-break — used as the inner
     *  order for every grouped view. */
    fun alphabetical(rows: List<LibraryRow>): List<LibraryRow> =
        rows
            .map { it to LibraryFilter.fold(it.book.title) }
            .sortedWith(compareBy<Pair<LibraryRow, String>>({ it.second }, { it.first.book.title }))
            .map { it.first }

    /** Oldest-first by addedAt (newest-first when [descending]), the alphabetical pre-order as the
     *  tie-break for equal times. */
    private fun byAdded(rows: List<LibraryRow>, descending: Boolean): List<LibraryRow> {
        val base = alphabetical(rows)
        // Both sorts are stable, so equal addedAt values keep A→Z order even when descending.
        return if (descending) base.sortedByDescending { it.book.addedAt }
            else base.sortedBy { it.book.addedAt }
    }

    /** One section per author (a co-authored book appears under each co-author): alphabetical on the
     *  folded author name, author-less books under "Unknown author" last. */
    private fun authorSections(rows: List<LibraryRow>, descending: Boolean): List<LibrarySection> {
        // Keys are folded names, so spellings that fold alike share one section. The label is the
        // first spelling met.
        val byAuthor = LinkedHashMap<String, Pair<String, MutableList<LibraryRow>>>()
        val anonymous = mutableListOf<LibraryRow>()
        for (row in rows) {
            // A book listing the same author twice is added under that author only once.
            val authors = row.book.authorList.distinct()
            if (authors.isEmpty()) anonymous += row
            for (author in authors) {
                byAuthor.getOrPut(LibraryFilter.fold(author)) { author to mutableListOf() }.second += row
            }
        }
        // Only author sections are reversed. Unknown author stays last in both directions.
        val ordered = byAuthor.entries.sortedBy { it.key }.let { if (descending) it.reversed() else it }
        return ordered
            .map { (_, v) -> LibrarySection(SectionKind.AUTHOR, alphabetical(v.second), label = v.first) } +
            listOfNotNull(
                if (anonymous.isNotEmpty())
                    LibrarySection(SectionKind.UNKNOWN_AUTHOR, alphabetical(anonymous))
                else null,
            )
    }
}
