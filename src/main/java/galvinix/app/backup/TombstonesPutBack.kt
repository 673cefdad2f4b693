/*
 * Takes one SyncTombstoneEntity and hands it unchanged to the DAO's upsertTombstone, as a
 * suspending function type.
 */
package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.SyncTombstoneEntity

// Inserts or updates a tombstone.
internal class TombstonesPutBack(private val dao: LibraryDao) : suspend (SyncTombstoneEntity) -> Unit {
    override suspend fun invoke(tombstone: SyncTombstoneEntity) {
        dao.upsertTombstone(tombstone)
    }
}
