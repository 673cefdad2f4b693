package galvinix.app.data

import galvinix.app.notes.BookNote
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted list of note rows to [BookNote]s. */
class BookNotesFlow(
    private val upstream: Flow<List<BookNoteEntity>>,
) : Flow<List<BookNote>> {
    override suspend fun collect(collector: FlowCollector<List<BookNote>>) {
        // Each emission is mapped in full: one note list goes out per upstream list, none skipped.
        upstream.collect { rows ->
            collector.emit(rows.map { it.toNote() })
        }
    }
}
