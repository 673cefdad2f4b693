/*
 * Deletes the cover whose id matches this row; its book key is not used.
 */
package galvinix.app.backup

import galvinix.app.data.CoverEntity
import galvinix.app.data.LibraryDao

internal class CoversTakeOut(
    private val dao: LibraryDao
) : suspend (CoverEntity) -> Unit {
    override suspend fun invoke(cover: CoverEntity) {
        dao.deleteCover(cover.id)
    }
}
