/*
 * Deletes the cover choice under the row's book key; its other fields are not consulted.
 */
package galvinix.app.backup

import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.LibraryDao

internal class CoverChoicesTakeOut(private val dao: LibraryDao) : suspend (CoverChoiceEntity) -> Unit {
    override suspend fun invoke(it: CoverChoiceEntity) {
        dao.deleteCoverChoice(it.bookKey)
    }
}
