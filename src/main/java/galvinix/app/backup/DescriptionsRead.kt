/*
 * Reads description rows once through the DAO's allDescriptionsWithRemovedOnce and returns the
 * list unchanged.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionEntity
import galvinix.app.data.LibraryDao

internal class DescriptionsRead(
    private val dao: LibraryDao
) : suspend () -> List<DescriptionEntity> {
    override suspend fun invoke(): List<DescriptionEntity> {
        return dao.allDescriptionsWithRemovedOnce()
    }
}
