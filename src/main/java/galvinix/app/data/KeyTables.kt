/*
 * Groups table names into unsynced, synced and schema-version-8 lists; AT_VERSION_8 holds UNSYNCED
 * without the two ratings tables, followed by SYNCED, in the same order.
 */
package galvinix.app.data

object KeyTables {
    val UNSYNCED = listOf(
        "books", "audio_files", "confirmations", "cover_choices",
        "description_choices", "description_attempts",
        "covers", "descriptions", "ratings", "own_ratings",
    )
    val SYNCED = listOf("progress", "read_marks", "stops", "bookmarks")

    // The table set as of schema version 8 (no ratings tables yet).
    val AT_VERSION_8 = listOf(
        "books", "audio_files", "confirmations", "cover_choices",
        "description_choices", "description_attempts",
        "covers", "descriptions",
        "progress", "read_marks", "stops", "bookmarks",
    )
}
