/*
 * Deletes a book note by its uid, not its book key; the other fields go unused.
 */
package galvinix.app.backup

import galvinix.app.data.BookNoteEntity
import galvinix.app.data.LibraryDao

internal class NotesTakeOut(private val dao: LibraryDao) : suspend (BookNoteEntity) -> Unit {
    override suspend fun invoke(it: BookNoteEntity) {
        dao.deleteBookNoteByUid(it.uid)
    }
}
