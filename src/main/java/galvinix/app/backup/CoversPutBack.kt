/*
 * Restores one cover through LoadTables.again, giving it the DAO insert and a copy with id reset
 * to 0.
 */
package galvinix.app.backup

import galvinix.app.data.CoverEntity
import galvinix.app.data.LibraryDao

internal class CoversPutBack(
    private val dao: LibraryDao
) : suspend (CoverEntity) -> Unit {
    override suspend fun invoke(cover: CoverEntity) {
        LoadTables.again(
            cover,
            { dao.insertCover(it) },
            { it.copy(id = 0) }
        )
    }
}
