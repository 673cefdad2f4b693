/*
 * Reads the description choices from the DAO in one call and returns them as a list.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionChoiceEntity
import galvinix.app.data.LibraryDao

internal class DescriptionChoicesRead(
    private val dao: LibraryDao
) : suspend () -> List<DescriptionChoiceEntity> {
    override suspend fun invoke(): List<DescriptionChoiceEntity> {
        return dao.descriptionChoicesOnce()
    }
}
