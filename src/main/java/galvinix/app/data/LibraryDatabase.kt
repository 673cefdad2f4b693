package galvinix.app.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import galvinix.app.sync.SyncDb
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * The main store: the library ([LibraryDao]) in one SQLite file. It is also the database the
 * sync engine, backups and the marks move work through ([SyncDb]).
 *
 * The shared libraries' cache is a separate store (`share.store.RemoteDatabase`).
 */
@Database(
    entities = [
        RootEntity::class, BookEntity::class, AudioFileEntity::class, ProgressEntity::class,
        StopEntity::class, BookmarkEntity::class, BookNoteEntity::class, ReadMarkEntity::class,
        SyncTombstoneEntity::class, ReceivedProgressEntity::class, KeyMapEntity::class,
        SyncDeviceEntity::class, ConfirmationEntity::class, CoverEntity::class,
        CoverChoiceEntity::class, DescriptionEntity::class, DescriptionChoiceEntity::class,
        DescriptionAttemptEntity::class, RatingEntity::class, OwnRatingEntity::class,
        ListeningEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class LibraryDatabase : RoomDatabase(), SyncDb {

    abstract fun libraryDao(): LibraryDao

    override val dao: LibraryDao get() = libraryDao()

    /** Runs [block] in one write transaction; a transaction opened inside it nests (a savepoint),
     *  and the DAO calls in it run on its connection. */
    override suspend fun <T> transaction(block: suspend () -> T): T =
        useWriterConnection { it.immediateTransaction { block() } }

    /** Moves the rows of [KeyTables.UNSYNCED] from book key [old] to [new]. A row [new] already
     *  has under the same primary key is kept, and the old one is dropped. */
    override suspend fun moveUnsynced(old: String, new: String) {
        useWriterConnection { connection ->
            connection.immediateTransaction {
                for (table in KeyTables.UNSYNCED) {
                    usePrepared("UPDATE OR IGNORE `$table` SET bookKey = ? WHERE bookKey = ?") {
                        it.bindText(1, new)
                        it.bindText(2, old)
                        it.step()
                    }
                    usePrepared("DELETE FROM `$table` WHERE bookKey = ?") {
                        it.bindText(1, old)
                        it.step()
                    }
                }
            }
        }
    }

    companion object {
        /** Opens (creating when needed) the store in [file]. */
        fun open(file: File): LibraryDatabase =
            Room.databaseBuilder<LibraryDatabase>(file.absolutePath)
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .build()
    }
}
