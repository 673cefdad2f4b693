/*
 * Deletes the key-map entry by its oldKey; the row's other fields are not used.
 */
package galvinix.app.backup

import galvinix.app.data.KeyMapEntity
import galvinix.app.data.LibraryDao

internal class KeyMapTakeOut(
    private val dao: LibraryDao,
) : suspend (KeyMapEntity) -> Unit {
    override suspend fun invoke(keyMap: KeyMapEntity) {
        dao.deleteKeyMap(keyMap.oldKey)
    }
}
