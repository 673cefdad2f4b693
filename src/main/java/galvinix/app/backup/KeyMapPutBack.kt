/*
 * Restores one key-map row by upserting it, wrapped in a one-element list for the DAO.
 */
package galvinix.app.backup

import galvinix.app.data.KeyMapEntity
import galvinix.app.data.LibraryDao

internal class KeyMapPutBack(
    private val dao: LibraryDao,
) : suspend (KeyMapEntity) -> Unit {
    override suspend fun invoke(keyMap: KeyMapEntity) {
        dao.upsertKeyMap(listOf(keyMap))
    }
}
