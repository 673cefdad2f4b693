/*
 * Restores one description attempt by upserting it through the DAO, as a suspend function value.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionAttemptEntity
import galvinix.app.data.LibraryDao

internal class AttemptsPutBack(private val dao: LibraryDao) : suspend (DescriptionAttemptEntity) -> Unit {
    override suspend fun invoke(it: DescriptionAttemptEntity) {
        dao.upsertDescriptionAttempt(it)
    }
}
