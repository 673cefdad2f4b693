/*
 * Restores one confirmation by upserting it through the DAO, exactly as the row stands.
 */
package galvinix.app.backup

import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.LibraryDao

internal class PicksPutBack(private val dao: LibraryDao) : suspend (ConfirmationEntity) -> Unit {
    override suspend fun invoke(it: ConfirmationEntity) {
        dao.upsertConfirmation(it)
    }
}
