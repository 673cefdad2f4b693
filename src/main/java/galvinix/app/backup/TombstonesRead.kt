/*
 * Wraps the DAO's tombstonesOnce as a suspending no-argument function that callers can hold as a
 * lambda.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.SyncTombstoneEntity

// Reads all tombstones once.
internal class TombstonesRead(private val dao: LibraryDao) : suspend () -> List<SyncTombstoneEntity> {
    override suspend fun invoke(): List<SyncTombstoneEntity> = dao.tombstonesOnce()
}
