/*
 * Deletes a description by its id, so only the row with that exact id is matched.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionEntity
import galvinix.app.data.LibraryDao

internal class DescriptionsTakeOut(
    private val dao: LibraryDao
) : suspend (DescriptionEntity) -> Unit {
    override suspend fun invoke(description: DescriptionEntity) {
        dao.deleteDescription(description.id)
    }
}
