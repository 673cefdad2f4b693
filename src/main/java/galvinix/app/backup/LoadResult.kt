package galvinix.app.backup

/** What load reports back. */
sealed interface LoadResult {
    /** Applied. [outcome] = per-kind counts; [done] = the follow-up step handed back to the caller. */
    data class Loaded(val outcome: LoadOutcome, val done: LoadDone) : LoadResult

    /** The backup was written by a newer build than this app reads. */
    data class Newer(val meta: BackupMeta) : LoadResult

    /**
     * A result separate from Failed and Newer, so callers can report this case on its own.
     */
    object Damaged : LoadResult

    /** No backup exists in the current slot. */
    object NotBackedUp : LoadResult

    /** Couldn't read the backup. */
    object Failed : LoadResult
}
