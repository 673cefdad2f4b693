package galvinix.app.share.store

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * The share store: what is cached of the followed libraries ([RemoteDao]), in its own SQLite
 * file apart from the main store. [MarksMove] moves the old marks kept here into the main one.
 */
@Database(
    entities = [
        RemoteLibraryEntity::class, RemoteBookEntity::class, RemoteProgressEntity::class,
        RemoteStopEntity::class, RemoteBookmarkEntity::class, RemoteReadMarkEntity::class,
        RemoteOwnRatingEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class RemoteDatabase : RoomDatabase() {

    abstract fun remoteDao(): RemoteDao

    companion object {
        /** Opens (creating when needed) the store in [file]. */
        fun open(file: File): RemoteDatabase =
            Room.databaseBuilder<RemoteDatabase>(file.absolutePath)
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .build()
    }
}
