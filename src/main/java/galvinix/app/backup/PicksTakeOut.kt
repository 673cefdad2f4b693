/*
 * Deletes the confirmation stored under the row's book key; no other field is read.
 */
package galvinix.app.backup

import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.LibraryDao

internal class PicksTakeOut(private val dao: LibraryDao) : suspend (ConfirmationEntity) -> Unit {
    override suspend fun invoke(it: ConfirmationEntity) {
        dao.deleteConfirmation(it.bookKey)
    }
}
