package galvinix.app.backup

/**
 * What a finished `load` did: per-kind import counts.
 *
 * [progressChanged] lists the books whose listening state the import changed.
 */
data class LoadOutcome(
    val covers: Int,
    val descriptions: Int,
    val picks: Int,
    val stars: Int,
    val notes: Int,
    /** Rows from the file whose owning book isn't in the library; they are kept, not erased. */
    val keptForMissing: Int,
    val progressChanged: List<String>,
)
