package galvinix.app.sync

import galvinix.app.data.LibraryDao

/** What the sync engine needs from the database. */
interface SyncDb {
    val dao: LibraryDao
    /**
     * Returns whatever block returns; block itself may suspend.
     */
    suspend fun <T> transaction(block: suspend () -> T): T
    /** Moves the unsynced rows that reference the [old] folder over to [new]. */
    suspend fun moveUnsynced(old: String, new: String)
}
