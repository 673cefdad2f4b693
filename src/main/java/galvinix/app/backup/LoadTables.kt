package galvinix.app.backup

import galvinix.app.data.DescriptionAttemptEntity
import galvinix.app.data.LibraryDao
import java.util.concurrent.CancellationException

class LoadTables(dao: LibraryDao, val books: Set<String>) {
    val progress = LoadTable(
        LoadTablesProgressClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesProgressClosure4(dao),
        LoadTablesProgressClosure5(dao),
    )
    val received = LoadTable(
        LoadTablesReceivedClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesReceivedClosure4(dao),
        LoadTablesReceivedClosure5(dao),
    )
    val readMarks = LoadTable(
        LoadTablesReadMarksClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesReadMarksClosure4(dao),
        LoadTablesReadMarksClosure5(dao),
    )
    val stops = LoadTable(
        LoadTablesStopsClosure(dao),
        { it.id },
        { it.bookKey },
        LoadTablesStopsClosure4(dao),
        LoadTablesStopsClosure5(dao),
    )
    val bookmarks = LoadTable(
        LoadTablesBookmarksClosure(dao),
        { it.id },
        { it.bookKey },
        LoadTablesBookmarksClosure4(dao),
        LoadTablesBookmarksClosure5(dao),
    )
    val notes = LoadTable(
        LoadTablesNotesClosure(dao),
        { it.id },
        { it.bookKey },
        LoadTablesNotesClosure4(dao),
        LoadTablesNotesClosure5(dao),
    )
    val listening = LoadTable(
        LoadTablesListeningClosure(dao),
        { it.deviceId to it.day },
        { null },
        LoadTablesListeningClosure4(dao),
        LoadTablesListeningClosure5(dao),
    )
    val tombstones = LoadTable(
        LoadTablesTombstonesClosure(dao),
        { it.kind to it.id },
        { null },
        LoadTablesTombstonesClosure4(dao),
        LoadTablesTombstonesClosure5(dao),
    )
    val keyMap = LoadTable(
        LoadTablesKeyMapClosure(dao),
        { it.oldKey },
        { null },
        LoadTablesKeyMapClosure4(dao),
        LoadTablesKeyMapClosure5(dao),
    )
    val covers = LoadTable(
        LoadTablesCoversClosure(dao),
        { it.id },
        { it.bookKey },
        LoadTablesCoversClosure4(dao),
        LoadTablesCoversClosure5(dao),
    )
    val coverChoices = LoadTable(
        LoadTablesCoverChoicesClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesCoverChoicesClosure4(dao),
        LoadTablesCoverChoicesClosure5(dao),
    )
    val descriptions = LoadTable(
        LoadTablesDescriptionsClosure(dao),
        { it.id },
        { it.bookKey },
        LoadTablesDescriptionsClosure4(dao),
        LoadTablesDescriptionsClosure5(dao),
    )
    val descriptionChoices = LoadTable(
        LoadTablesDescriptionChoicesClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesDescriptionChoicesClosure4(dao),
        LoadTablesDescriptionChoicesClosure5(dao),
    )
    val picks = LoadTable(
        LoadTablesPicksClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesPicksClosure4(dao),
        LoadTablesPicksClosure5(dao),
    )
    val stars = LoadTable(
        LoadTablesStarsClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesStarsClosure4(dao),
        LoadTablesStarsClosure5(dao),
    )
    val ratings = LoadTable(
        LoadTablesRatingsClosure(dao),
        { it.bookKey },
        { it.bookKey },
        LoadTablesRatingsClosure4(dao),
        LoadTablesRatingsClosure5(dao),
    )
    val bookRows = LoadTable(
        { books.mapNotNull { dao.book(it) } },
        { it.bookKey },
        { null },
        LoadTablesBookRowsClosure4(dao),
        LoadTablesBookRowsClosure5(dao),
    )
    val files = LoadTable(
        // Books without any files are left out.
        {
            books.mapNotNull { k ->
                dao.files(k).takeIf { it.isNotEmpty() }?.let {
                    BookFiles(k, it.sortedWith(LoadTablesFilesInvokeSuspendLambdaLambdaInlinedSortedByClosure1x3x2x1()))
                }
            }
        },
        { it.key },
        { null },
        LoadTablesFilesClosure4(dao),
        LoadTablesFilesClosure5(dao),
    )
    val attempts = LoadTable(
        {
            books
                .mapNotNull { k ->
                    dao.descriptionAttempt(k)?.let { DescriptionAttemptEntity(k, it) }
                }
        },
        { it.bookKey },
        { null },
        LoadTablesAttemptsClosure4(dao),
        LoadTablesAttemptsClosure5(dao),
    )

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
                throw e
            } catch (e: Exception) {
                insert(fresh(row))
            }
        }
    }
}
