/*
 * Deletes the description attempt stored under the row's book key; the row's other fields play no
 * part.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionAttemptEntity
import galvinix.app.data.LibraryDao

internal class AttemptsTakeOut(private val dao: LibraryDao) : suspend (DescriptionAttemptEntity) -> Unit {
    override suspend fun invoke(it: DescriptionAttemptEntity) {
        dao.deleteDescriptionAttempt(it.bookKey)
    }
}
