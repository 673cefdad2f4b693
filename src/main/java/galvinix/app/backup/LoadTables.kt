/*
 * Gathers, for one set of book keys, a LoadTable for each kind of stored library data. Each table
 * is built from five parts: a reader, a function giving a row's own key, a function giving the
 * row's book key or null, and take-out and put-back helpers, all sharing one dao. Most readers are
 * separate classes. The book rows, files and description attempts are read inline by looking up
 * each key in books, so those three cover only the given books. The all list gathers the tables,
 * and again gives a fallback insert.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionAttemptEntity
import galvinix.app.data.LibraryDao
import java.util.concurrent.CancellationException

/**
 * Of the readers here, only the three inline ones use books; the class-based readers receive only
 * dao.
 */
class LoadTables(dao: LibraryDao, val books: Set<String>) {
    val progress = LoadTable(
        ProgressRead(dao),
        { it.bookKey },
        { it.bookKey },
        ProgressTakeOut(dao),
        ProgressPutBack(dao),
    )
    val received = LoadTable(
        ReceivedRead(dao),
        { it.bookKey },
        { it.bookKey },
        ReceivedTakeOut(dao),
        ReceivedPutBack(dao),
    )
    val readMarks = LoadTable(
        ReadMarksRead(dao),
        { it.bookKey },
        { it.bookKey },
        ReadMarksTakeOut(dao),
        ReadMarksPutBack(dao),
    )
    val stops = LoadTable(
        StopsRead(dao),
        { it.id },
        { it.bookKey },
        StopsTakeOut(dao),
        StopsPutBack(dao),
    )
    val bookmarks = LoadTable(
        BookmarksRead(dao),
        { it.id },
        { it.bookKey },
        BookmarksTakeOut(dao),
        BookmarksPutBack(dao),
    )
    val notes = LoadTable(
        NotesRead(dao),
        { it.id },
        { it.bookKey },
        NotesTakeOut(dao),
        NotesPutBack(dao),
    )
    /**
     * Listening rows have no book key; their key pairs device id with day, so two rows with equal
     * device and day share one key.
     */
    val listening = LoadTable(
        ListeningRead(dao),
        { it.deviceId to it.day },
        { null },
        ListeningTakeOut(dao),
        ListeningPutBack(dao),
    )
    /**
     * Tombstones are keyed by the pair of kind and id, so equal ids of different kinds stay
     * distinct; they have no book key.
     */
    val tombstones = LoadTable(
        TombstonesRead(dao),
        { it.kind to it.id },
        { null },
        TombstonesTakeOut(dao),
        TombstonesPutBack(dao),
    )
    val keyMap = LoadTable(
        KeyMapRead(dao),
        { it.oldKey },
        { null },
        KeyMapTakeOut(dao),
        KeyMapPutBack(dao),
    )
    val covers = LoadTable(
        CoversRead(dao),
        { it.id },
        { it.bookKey },
        CoversTakeOut(dao),
        CoversPutBack(dao),
    )
    val coverChoices = LoadTable(
        CoverChoicesRead(dao),
        { it.bookKey },
        { it.bookKey },
        CoverChoicesTakeOut(dao),
        CoverChoicesPutBack(dao),
    )
    val descriptions = LoadTable(
        DescriptionsRead(dao),
        { it.id },
        { it.bookKey },
        DescriptionsTakeOut(dao),
        DescriptionsPutBack(dao),
    )
    val descriptionChoices = LoadTable(
        DescriptionChoicesRead(dao),
        { it.bookKey },
        { it.bookKey },
        DescriptionChoicesTakeOut(dao),
        DescriptionChoicesPutBack(dao),
    )
    val picks = LoadTable(
        PicksRead(dao),
        { it.bookKey },
        { it.bookKey },
        PicksTakeOut(dao),
        PicksPutBack(dao),
    )
    val stars = LoadTable(
        StarsRead(dao),
        { it.bookKey },
        { it.bookKey },
        StarsTakeOut(dao),
        StarsPutBack(dao),
    )
    val ratings = LoadTable(
        RatingsRead(dao),
        { it.bookKey },
        { it.bookKey },
        RatingsTakeOut(dao),
        RatingsPutBack(dao),
    )
    /**
     * Keys for which dao.book gives null are dropped, so this list can be shorter than books.
     */
    val bookRows = LoadTable(
        { books.mapNotNull { dao.book(it) } },
        { it.bookKey },
        { null },
        BookRowsTakeOut(dao),
        BookRowsPutBack(dao),
    )
    val files = LoadTable(
        // Books without any files are left out.
        {
            books.mapNotNull { k ->
                dao.files(k).takeIf { it.isNotEmpty() }?.let {
                    // The file order comes from the AudioFileByPath comparator rather than from
                    // the order the dao returns.
                    BookFiles(k, it.sortedWith(AudioFileByPath()))
                }
            }
        },
        { it.key },
        { null },
        FilesTakeOut(dao),
        FilesPutBack(dao),
    )
    val attempts = LoadTable(
        {
            // Each found attempt value is paired with its book key into an entity; keys with no
            // attempt are skipped.
            books
                .mapNotNull { k ->
                    dao.descriptionAttempt(k)?.let { DescriptionAttemptEntity(k, it) }
                }
        },
        { it.bookKey },
        { null },
        AttemptsTakeOut(dao),
        AttemptsPutBack(dao),
    )

    /**
     * Holds the nineteen tables in declaration order, each exactly once; walking it visits the
     * book rows, files and attempts last.
     */
    val all: List<LoadTable<*>> = listOf(
        progress,
        received,
        readMarks,
        stops,
        bookmarks,
        notes,
        listening,
        tombstones,
        keyMap,
        covers,
        coverChoices,
        descriptions,
        descriptionChoices,
        picks,
        stars,
        ratings,
        bookRows,
        files,
        attempts,
    )

    internal companion object {
        // Inserts the row; if that fails (other than by cancellation),
        // inserts fresh(row) instead.
        suspend fun <R> again(
            row: R,
            insert: suspend (R) -> Long,
            fresh: (R) -> R,
        ) {
            try {
                insert(row)
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled coroutine stops instead of being retried as a
                // failed insert.
                throw e
            } catch (e: Exception) {
                // If this second insert also throws, the exception reaches the caller; the Long
                // from either insert is discarded.
                insert(fresh(row))
            }
        }
    }
}
