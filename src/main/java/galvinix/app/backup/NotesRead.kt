/*
 * Reads the notes with one DAO call and returns the list the DAO gives.
 */
package galvinix.app.backup

import galvinix.app.data.BookNoteEntity
import galvinix.app.data.LibraryDao

/** Snapshot of every book note. */
internal class NotesRead(private val dao: LibraryDao) : suspend () -> List<BookNoteEntity> {
    override suspend fun invoke(): List<BookNoteEntity> = dao.allBookNotesOnce()
}
