package galvinix.app.backup

import galvinix.app.data.LibraryDao
import galvinix.app.data.SyncTombstoneEntity

// Deletes a tombstone by its kind and id.
internal class TombstonesTakeOut(private val dao: LibraryDao) : suspend (SyncTombstoneEntity) -> Unit {
    override suspend fun invoke(tombstone: SyncTombstoneEntity) {
        // Both kind and id are needed; an id alone may repeat across kinds.
        dao.deleteTombstone(tombstone.kind, tombstone.id)
    }
}
