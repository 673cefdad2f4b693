/*
 * Reads the key map from the DAO once, returning the rows as a list.
 */
package galvinix.app.backup

import galvinix.app.data.KeyMapEntity
import galvinix.app.data.LibraryDao

internal class KeyMapRead(
    private val dao: LibraryDao,
) : suspend () -> List<KeyMapEntity> {
    override suspend fun invoke(): List<KeyMapEntity> = dao.keyMapOnce()
}
