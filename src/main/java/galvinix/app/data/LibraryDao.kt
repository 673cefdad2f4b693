/*
 * Room data-access interface for an audiobook library. It covers storage roots, books and their
 * audio files, progress, stops, bookmarks and notes, plus sync bookkeeping (tombstones, devices,
 * received progress, key map), covers, descriptions, ratings and daily listening totals. Methods
 * returning Flow re-emit whenever a table they read changes; the suspend Once variants read a
 * single snapshot. Two note helpers and replaceRootBooks are transactions, so their steps either
 * all commit or none do. replaceRootBooks reconciles one root's books and files with a fresh list,
 * and its step order matters.
 */
package galvinix.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    // Roots
    @Query("SELECT * FROM roots ORDER BY id")
    fun roots(): Flow<List<RootEntity>>

    /**
     * Returns null when no root has this id.
     */
    @Query("SELECT * FROM roots WHERE id = :id")
    suspend fun root(id: Long): RootEntity?

    @Query("SELECT * FROM roots WHERE treeUri = :treeUri")
    suspend fun rootByUri(treeUri: String): RootEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRoot(root: RootEntity): Long

    /**
     * Room matches the row by primary key, so a root with no stored row changes nothing.
     */
    @Update
    suspend fun updateRoot(root: RootEntity)

    /**
     * The statement touches only the roots table; that root's books are cleared separately by
     * deleteBooksOfRoot.
     */
    @Query("DELETE FROM roots WHERE id = :id")
    suspend fun deleteRoot(id: Long)

    // Books
    @Query("SELECT * FROM books ORDER BY title COLLATE NOCASE")
    fun books(): Flow<List<BookEntity>>

    /**
     * COLLATE NOCASE in SQLite folds only ASCII letters, so "alpha" sorts before "Beta", but
     * titles in other alphabets keep case-sensitive order.
     */
    @Query("SELECT * FROM books WHERE rootId = :rootId ORDER BY title COLLATE NOCASE")
    suspend fun booksOfRoot(rootId: Long): List<BookEntity>

    @Transaction
    @Query("SELECT * FROM books WHERE bookKey = :key")
    fun bookWithFiles(key: String): Flow<BookWithFiles?>

    /**
     * Single-read form of bookWithFiles, also null when the key is absent.
     */
    @Transaction
    @Query("SELECT * FROM books WHERE bookKey = :key")
    suspend fun bookWithFilesOnce(key: String): BookWithFiles?

    @Transaction
    @Query("SELECT * FROM books")
    suspend fun booksWithFilesOnce(): List<BookWithFiles>

    /**
     * Returns only the book row, without its files.
     */
    @Query("SELECT * FROM books WHERE bookKey = :key")
    suspend fun book(key: String): BookEntity?

    @Upsert
    suspend fun upsertBooks(books: List<BookEntity>)

    /**
     * Deletes this root's books whose key is not in keep; replaceRootBooks sends an empty keep
     * list to deleteBooksOfRoot instead of here.
     */
    @Query("DELETE FROM books WHERE rootId = :rootId AND bookKey NOT IN (:keep)")
    suspend fun deleteBooksOfRootNotIn(rootId: Long, keep: List<String>)

    /**
     * Removes every book of the root; their audio_files rows stay until deleteOrphanFiles runs.
     */
    @Query("DELETE FROM books WHERE rootId = :rootId")
    suspend fun deleteBooksOfRoot(rootId: Long)

    /**
     * Deletes the book row only; its files become orphans that deleteOrphanFiles removes.
     */
    @Query("DELETE FROM books WHERE bookKey = :key")
    suspend fun deleteBook(key: String)

    // Files
    @Query("SELECT * FROM audio_files WHERE bookKey = :key ORDER BY `order`")
    suspend fun files(key: String): List<AudioFileEntity>

    // Все аудиофайлы книг этого корня.
    @Query("SELECT * FROM audio_files WHERE bookKey IN (SELECT bookKey FROM books WHERE rootId = :rootId)")
    suspend fun filesOfRoot(rootId: Long): List<AudioFileEntity>

    /**
     * replaceRootBooks calls this only with a non-empty key list.
     */
    @Query("DELETE FROM audio_files WHERE bookKey IN (:keys)")
    suspend fun deleteFiles(keys: List<String>)

    // Подчистка «осиротевших» файлов, чьей книги уже нет в books.
    @Query("DELETE FROM audio_files WHERE bookKey NOT IN (SELECT bookKey FROM books)")
    suspend fun deleteOrphanFiles()

    /**
     * With REPLACE, a file row that collides on a unique or primary key is deleted and the new one
     * inserted in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFiles(files: List<AudioFileEntity>)

    // Progress & Stops
    @Query("SELECT * FROM progress WHERE bookKey = :key")
    fun progress(key: String): Flow<ProgressEntity?>

    /**
     * Null when the book has no progress row.
     */
    @Query("SELECT * FROM progress WHERE bookKey = :key")
    suspend fun progressOnce(key: String): ProgressEntity?

    @Query("SELECT * FROM progress")
    fun allProgress(): Flow<List<ProgressEntity>>

    /**
     * Inserts the row or updates the existing one with the same primary key.
     */
    @Upsert
    suspend fun upsertProgress(p: ProgressEntity)

    /**
     * Newest stop first by at.
     */
    @Query("SELECT * FROM stops WHERE bookKey = :key ORDER BY at DESC")
    fun stops(key: String): Flow<List<StopEntity>>

    /**
     * Returns the new row id, which settleStop, deleteStop and stopById take.
     */
    @Insert
    suspend fun insertStop(stop: StopEntity): Long

    // Оставить у книги только max самых свежих остановок.
    @Query(
        "DELETE FROM stops WHERE bookKey = :bookKey AND id NOT IN " +
            "(SELECT id FROM stops WHERE bookKey = :bookKey ORDER BY `at` DESC, deviceId DESC LIMIT :max)"
    )
    /**
     * Keeps the max newest stops, ties on at broken by deviceId descending. Example: max = 2 and
     * stops at 30/"a", 20/"b", 20/"a" keeps 30/"a" and 20/"b" and deletes 20/"a". With max = 0,
     * LIMIT 0 selects nothing, so all of the book's stops are deleted.
     */
    suspend fun trimStops(bookKey: String, max: Int)

    // Отметить остановку как утверждённую (settled).
    @Query("UPDATE stops SET settled = 1 WHERE id = :id")
    suspend fun settleStop(id: Long)

    /**
     * Matches on book and time only, so stops from different devices with the same at are all
     * settled.
     */
    @Query("UPDATE stops SET settled = 1 WHERE bookKey = :bookKey AND `at` = :at")
    suspend fun settleStopAt(bookKey: String, at: Long)

    // То же по стабильному ключу (bookKey+at+deviceId).
    @Query("UPDATE stops SET settled = 1 WHERE bookKey = :bookKey AND `at` = :at AND deviceId = :deviceId")
    suspend fun settleStopByIdentity(bookKey: String, at: Long, deviceId: String)

    // Убрать остановку из списка: по id или по стабильному ключу.
    @Query("DELETE FROM stops WHERE id = :id")
    suspend fun deleteStop(id: Long)

    /**
     * Deletes by bookKey, at and deviceId, which identify a stop without its local id.
     */
    @Query("DELETE FROM stops WHERE bookKey = :bookKey AND `at` = :at AND deviceId = :deviceId")
    suspend fun deleteStopByIdentity(bookKey: String, at: Long, deviceId: String)

    /**
     * Null when no stop has this id.
     */
    @Query("SELECT * FROM stops WHERE id = :id")
    suspend fun stopById(id: Long): StopEntity?

    // Закладки
    @Query("SELECT * FROM bookmarks WHERE bookKey = :key ORDER BY positionMs")
    fun bookmarks(key: String): Flow<List<BookmarkEntity>>

    /**
     * Returns the generated row id.
     */
    @Insert
    suspend fun insertBookmark(b: BookmarkEntity): Long

    /**
     * Deletes by local id; deleteBookmarkByUid is the uid-based form.
     */
    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun deleteBookmark(id: Long)

    /**
     * Null when no bookmark has this id.
     */
    @Query("SELECT * FROM bookmarks WHERE id = :id")
    suspend fun bookmarkById(id: Long): BookmarkEntity?

    // Все закладки, сверху свежие; при равном at — по id.
    @Query("SELECT * FROM bookmarks ORDER BY at DESC, id DESC")
    fun allBookmarks(): Flow<List<BookmarkEntity>>
    /**
     * A null note clears the text, and noteAt still records the time of the change; an unknown id
     * updates nothing.
     */
    @Query("UPDATE bookmarks SET note = :note, noteAt = :noteAt WHERE id = :id")
    suspend fun setBookmarkNote(id: Long, note: String?, noteAt: Long)

    // Правка текста заметки по стабильному uid.
    @Query("UPDATE bookmarks SET note = :note, noteAt = :noteAt WHERE uid = :uid")
    suspend fun setBookmarkNoteByUid(uid: String, note: String?, noteAt: Long)

    /**
     * Updates every bookmark row carrying this uid.
     */
    @Query("UPDATE bookmarks SET deviceId = :deviceId WHERE uid = :uid")
    suspend fun setBookmarkDevice(uid: String, deviceId: String)

    // Заметки

    @Query("SELECT * FROM book_notes WHERE bookKey = :key ORDER BY changedAt DESC, createdAt DESC")
    fun bookNotes(key: String): Flow<List<BookNoteEntity>>

    // Все заметки сразу, сверху свежие.
    @Query("SELECT * FROM book_notes ORDER BY changedAt DESC, createdAt DESC")
    fun allBookNotes(): Flow<List<BookNoteEntity>>
    /**
     * Unordered snapshot of all notes.
     */
    @Query("SELECT * FROM book_notes")
    suspend fun allBookNotesOnce(): List<BookNoteEntity>
    // Текущее состояние одной заметки.
    @Query("SELECT * FROM book_notes WHERE uid = :uid")
    suspend fun bookNoteByUid(uid: String): BookNoteEntity?
    // Вставка или замена заметки; возвращает id строки.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBookNote(n: BookNoteEntity): Long
    /**
     * A plain delete that leaves no tombstone; deleteBookNoteLeavingTombstone is the variant that
     * records the removal.
     */
    @Query("DELETE FROM book_notes WHERE uid = :uid")
    suspend fun deleteBookNoteByUid(uid: String)
    // Удаление заметки: строка уходит, а tombstone с ключом uid остаётся.
    @Transaction
    suspend fun deleteBookNoteLeavingTombstone(uid: String, at: Long) {
        // Both statements run in one transaction, so the note never vanishes without its
        // tombstone, or the reverse.
        deleteBookNoteByUid(uid)
        // The tombstone key is the pair ("note", uid); upserting means a repeated deletion only
        // refreshes at.
        upsertTombstone(SyncTombstoneEntity("note", uid, at))
    }
    // Возврат заметки: строка назад, а tombstone снимаем.
    @Transaction
    suspend fun restoreBookNoteClearingTombstone(n: BookNoteEntity) {
        // Row and tombstone change in one transaction, so readers never see the note back while
        // its tombstone still stands.
        upsertBookNote(n)
        // Does nothing if the note had no tombstone.
        deleteTombstone("note", n.uid)
    }
    // Ключи книг, у которых есть хотя бы одна заметка.
    @Query("SELECT DISTINCT bookKey FROM book_notes")
    fun bookKeysWithNotes(): Flow<List<String>>

    /**
     * Unordered snapshot of all progress rows.
     */
    @Query("SELECT * FROM progress")
    suspend fun allProgressOnce(): List<ProgressEntity>

    /**
     * Unordered snapshot of all stops.
     */
    @Query("SELECT * FROM stops")
    suspend fun allStopsOnce(): List<StopEntity>

    /**
     * Unordered snapshot of all bookmarks.
     */
    @Query("SELECT * FROM bookmarks")
    suspend fun allBookmarksOnce(): List<BookmarkEntity>

    /**
     * Single-read form of readMarks.
     */
    @Query("SELECT * FROM read_marks")
    suspend fun readMarksOnce(): List<ReadMarkEntity>

    /**
     * Removes the book's progress row, if any.
     */
    @Query("DELETE FROM progress WHERE bookKey = :key")
    suspend fun deleteProgress(key: String)

    /**
     * A tombstone is addressed by its kind and id together.
     */
    @Query("DELETE FROM sync_tombstones WHERE kind = :kind AND id = :id")
    suspend fun deleteTombstone(kind: String, id: String)
    // Перенести закладку на другой bookKey.
    @Query("UPDATE bookmarks SET bookKey = :bookKey WHERE uid = :uid")
    suspend fun setBookmarkBook(uid: String, bookKey: String)

    // Полученный прогресс и карта ключей

    @Query("SELECT * FROM received_progress")
    suspend fun receivedProgressOnce(): List<ReceivedProgressEntity>
    /**
     * Inserts or updates by primary key.
     */
    @Upsert
    suspend fun upsertReceivedProgress(row: ReceivedProgressEntity)
    /**
     * Removes the received progress stored for this book.
     */
    @Query("DELETE FROM received_progress WHERE bookKey = :key")
    suspend fun deleteReceivedProgress(key: String)

    /**
     * Snapshot of every key mapping.
     */
    @Query("SELECT * FROM key_map")
    suspend fun keyMapOnce(): List<KeyMapEntity>
    /**
     * Upserts each mapping row by primary key.
     */
    @Upsert
    suspend fun upsertKeyMap(rows: List<KeyMapEntity>)
    /**
     * Deletes the mapping for this old key.
     */
    @Query("DELETE FROM key_map WHERE oldKey = :oldKey")
    suspend fun deleteKeyMap(oldKey: String)

    /**
     * Snapshot of all tombstones.
     */
    @Query("SELECT * FROM sync_tombstones")
    suspend fun tombstonesOnce(): List<SyncTombstoneEntity>

    /**
     * Inserts the tombstone or overwrites the one with the same key.
     */
    @Upsert
    suspend fun upsertTombstone(t: SyncTombstoneEntity)

    /**
     * Devices sorted by name.
     */
    @Query("SELECT * FROM sync_devices ORDER BY name")
    fun syncDevices(): Flow<List<SyncDeviceEntity>>

    /**
     * Unordered snapshot of devices.
     */
    @Query("SELECT * FROM sync_devices")
    suspend fun syncDevicesOnce(): List<SyncDeviceEntity>

    /**
     * Inserts or updates the device by primary key.
     */
    @Upsert
    suspend fun upsertSyncDevice(d: SyncDeviceEntity)

    /**
     * Null when the device is unknown.
     */
    @Query("SELECT * FROM sync_devices WHERE deviceId = :id")
    suspend fun syncDevice(id: String): SyncDeviceEntity?

    @Query("SELECT bookKey, title, authors FROM books")
    suspend fun bookNames(): List<BookName>

    /**
     * Deletes every bookmark with this uid and records no tombstone.
     */
    @Query("DELETE FROM bookmarks WHERE uid = :uid")
    suspend fun deleteBookmarkByUid(uid: String)

    /**
     * Gives a bookmark that has only a local id its uid.
     */
    @Query("UPDATE bookmarks SET uid = :uid WHERE id = :id")
    suspend fun setBookmarkUid(id: Long, uid: String)

    /**
     * Re-emits on any change to confirmations.
     */
    @Query("SELECT * FROM confirmations")
    fun confirmations(): Flow<List<ConfirmationEntity>>

    /**
     * Snapshot of all confirmations.
     */
    @Query("SELECT * FROM confirmations")
    suspend fun confirmationsOnce(): List<ConfirmationEntity>

    /**
     * Emits null while the book has no confirmation.
     */
    @Query("SELECT * FROM confirmations WHERE bookKey = :key")
    fun confirmation(key: String): Flow<ConfirmationEntity?>

    /**
     * Inserts or updates by primary key.
     */
    @Upsert
    suspend fun upsertConfirmation(c: ConfirmationEntity)

    /**
     * Removes the book's confirmation.
     */
    @Query("DELETE FROM confirmations WHERE bookKey = :key")
    suspend fun deleteConfirmation(key: String)

    /**
     * Re-emits on any change to read_marks.
     */
    @Query("SELECT * FROM read_marks")
    fun readMarks(): Flow<List<ReadMarkEntity>>

    /**
     * Emits null while the book has no read mark.
     */
    @Query("SELECT * FROM read_marks WHERE bookKey = :key")
    fun readMark(key: String): Flow<ReadMarkEntity?>

    /**
     * Inserts or updates by primary key.
     */
    @Upsert
    suspend fun upsertReadMark(m: ReadMarkEntity)

    /**
     * Removes the book's read mark.
     */
    @Query("DELETE FROM read_marks WHERE bookKey = :key")
    suspend fun deleteReadMark(key: String)

    /**
     * A book's covers ordered by id.
     */
    @Query("SELECT * FROM covers WHERE bookKey = :key ORDER BY id")
    fun covers(key: String): Flow<List<CoverEntity>>

    /**
     * Single-read form of covers.
     */
    @Query("SELECT * FROM covers WHERE bookKey = :key ORDER BY id")
    suspend fun coversOnce(key: String): List<CoverEntity>

    /**
     * Single read of every cover, by id.
     */
    @Query("SELECT * FROM covers ORDER BY id")
    suspend fun allCoversOnce(): List<CoverEntity>

    /**
     * Live list of every cover, by id.
     */
    @Query("SELECT * FROM covers ORDER BY id")
    fun allCovers(): Flow<List<CoverEntity>>

    /**
     * Null when no cover has this id.
     */
    @Query("SELECT * FROM covers WHERE id = :id")
    suspend fun cover(id: Long): CoverEntity?

    @Insert
    suspend fun insertCover(c: CoverEntity): Long

    /**
     * Deletes the cover row by id.
     */
    @Query("DELETE FROM covers WHERE id = :id")
    suspend fun deleteCover(id: Long)

    /**
     * Emits null while no choice is stored.
     */
    @Query("SELECT * FROM cover_choices WHERE bookKey = :key")
    fun coverChoice(key: String): Flow<CoverChoiceEntity?>

    /**
     * Null when no choice is stored.
     */
    @Query("SELECT * FROM cover_choices WHERE bookKey = :key")
    suspend fun coverChoiceOnce(key: String): CoverChoiceEntity?

    @Query("SELECT * FROM cover_choices")
    suspend fun coverChoicesOnce(): List<CoverChoiceEntity>

    /**
     * Inserts or updates by primary key.
     */
    @Upsert
    suspend fun upsertCoverChoice(c: CoverChoiceEntity)

    /**
     * Removes the book's cover choice.
     */
    @Query("DELETE FROM cover_choices WHERE bookKey = :key")
    suspend fun deleteCoverChoice(key: String)

    // Описания с kind = 'removed' здесь не выдаются.
    @Query("SELECT * FROM descriptions WHERE bookKey = :key AND kind != 'removed' ORDER BY id")
    fun descriptions(key: String): Flow<List<DescriptionEntity>>

    /**
     * In SQL, kind != 'removed' is not true when kind is NULL, so rows with a null kind are left
     * out as well.
     */
    @Query("SELECT * FROM descriptions WHERE bookKey = :key AND kind != 'removed' ORDER BY id")
    suspend fun descriptionsOnce(key: String): List<DescriptionEntity>

    /**
     * All books' visible descriptions, by id.
     */
    @Query("SELECT * FROM descriptions WHERE kind != 'removed' ORDER BY id")
    suspend fun allDescriptionsOnce(): List<DescriptionEntity>

    /**
     * Live form of allDescriptionsOnce.
     */
    @Query("SELECT * FROM descriptions WHERE kind != 'removed' ORDER BY id")
    fun allDescriptions(): Flow<List<DescriptionEntity>>

    /**
     * Re-emits on any change to description_choices.
     */
    @Query("SELECT * FROM description_choices")
    fun descriptionChoices(): Flow<List<DescriptionChoiceEntity>>

    /**
     * Includes rows marked 'removed', for code that needs to see removals.
     */
    @Query("SELECT * FROM descriptions WHERE bookKey = :key ORDER BY id")
    suspend fun descriptionsWithRemoved(key: String): List<DescriptionEntity>

    /**
     * Every description, removed ones included.
     */
    @Query("SELECT * FROM descriptions ORDER BY id")
    suspend fun allDescriptionsWithRemovedOnce(): List<DescriptionEntity>

    /**
     * Null when no description has this id.
     */
    @Query("SELECT * FROM descriptions WHERE id = :id")
    suspend fun description(id: Long): DescriptionEntity?

    @Insert
    suspend fun insertDescription(d: DescriptionEntity): Long

    /**
     * Matches the row by primary key.
     */
    @Update
    suspend fun updateDescription(d: DescriptionEntity)

    /**
     * Hard delete, unlike marking kind as 'removed'.
     */
    @Query("DELETE FROM descriptions WHERE id = :id")
    suspend fun deleteDescription(id: Long)

    /**
     * Emits null while no choice is stored.
     */
    @Query("SELECT * FROM description_choices WHERE bookKey = :key")
    fun descriptionChoice(key: String): Flow<DescriptionChoiceEntity?>

    /**
     * Null when no choice is stored.
     */
    @Query("SELECT * FROM description_choices WHERE bookKey = :key")
    suspend fun descriptionChoiceOnce(key: String): DescriptionChoiceEntity?

    @Query("SELECT * FROM description_choices")
    suspend fun descriptionChoicesOnce(): List<DescriptionChoiceEntity>

    /**
     * Inserts or updates by primary key.
     */
    @Upsert
    suspend fun upsertDescriptionChoice(c: DescriptionChoiceEntity)

    /**
     * Removes the book's description choice.
     */
    @Query("DELETE FROM description_choices WHERE bookKey = :key")
    suspend fun deleteDescriptionChoice(key: String)

    /**
     * Reads only the at column; null when the book has no attempt row.
     */
    @Query("SELECT `at` FROM description_attempts WHERE bookKey = :key")
    suspend fun descriptionAttempt(key: String): Long?

    @Upsert
    suspend fun upsertDescriptionAttempt(a: DescriptionAttemptEntity)

    /**
     * Removes the book's attempt row.
     */
    @Query("DELETE FROM description_attempts WHERE bookKey = :key")
    suspend fun deleteDescriptionAttempt(key: String)

    /**
     * Re-emits on any change to ratings.
     */
    @Query("SELECT * FROM ratings")
    fun ratings(): Flow<List<RatingEntity>>

    /**
     * Emits null while the book has no rating.
     */
    @Query("SELECT * FROM ratings WHERE bookKey = :key")
    fun rating(key: String): Flow<RatingEntity?>

    /**
     * Snapshot of all ratings.
     */
    @Query("SELECT * FROM ratings")
    suspend fun ratingsOnce(): List<RatingEntity>

    /**
     * Null when the book has no rating.
     */
    @Query("SELECT * FROM ratings WHERE bookKey = :key")
    suspend fun ratingOnce(key: String): RatingEntity?

    @Upsert
    suspend fun upsertRating(r: RatingEntity)

    /**
     * Removes the book's rating.
     */
    @Query("DELETE FROM ratings WHERE bookKey = :key")
    suspend fun deleteRating(key: String)

    /**
     * Re-emits on any change to own_ratings.
     */
    @Query("SELECT * FROM own_ratings")
    fun ownRatings(): Flow<List<OwnRatingEntity>>

    /**
     * Emits null while the book has no own rating.
     */
    @Query("SELECT * FROM own_ratings WHERE bookKey = :key")
    fun ownRating(key: String): Flow<OwnRatingEntity?>

    /**
     * Snapshot of all own ratings.
     */
    @Query("SELECT * FROM own_ratings")
    suspend fun ownRatingsOnce(): List<OwnRatingEntity>

    /**
     * Null when the book has no own rating.
     */
    @Query("SELECT * FROM own_ratings WHERE bookKey = :key")
    suspend fun ownRatingOnce(key: String): OwnRatingEntity?

    @Upsert
    suspend fun upsertOwnRating(r: OwnRatingEntity)

    /**
     * Removes the book's own rating.
     */
    @Query("DELETE FROM own_ratings WHERE bookKey = :key")
    suspend fun deleteOwnRating(key: String)

    /**
     * Re-emits on any change to listening_days.
     */
    @Query("SELECT * FROM listening_days")
    fun listening(): Flow<List<ListeningEntity>>

    /**
     * Snapshot of all daily totals.
     */
    @Query("SELECT * FROM listening_days")
    suspend fun listeningOnce(): List<ListeningEntity>
    // Прибавить ms к сумме за день одним запросом.
    @Query("INSERT OR REPLACE INTO listening_days (deviceId, day, ms) VALUES (:deviceId, :day, :ms + COALESCE((SELECT ms FROM listening_days WHERE deviceId = :deviceId AND day = :day), 0))")
    suspend fun addListening(deviceId: String, day: String, ms: Long)

    // Значение за день становится максимумом из старого и нового.
    @Query("INSERT OR REPLACE INTO listening_days (deviceId, day, ms) VALUES (:deviceId, :day, MAX(:ms, COALESCE((SELECT ms FROM listening_days WHERE deviceId = :deviceId AND day = :day), 0)))")
    suspend fun raiseListening(deviceId: String, day: String, ms: Long)
    /**
     * Overwrites the day's value. Starting from 1000 ms: addListening(500) gives 1500,
     * raiseListening(500) keeps 1000, raiseListening(1500) gives 1500, and setListening(500) gives
     * 500.
     */
    @Query("INSERT OR REPLACE INTO listening_days (deviceId, day, ms) VALUES (:deviceId, :day, :ms)")
    suspend fun setListening(deviceId: String, day: String, ms: Long)

    /**
     * Deletes one device's total for one day.
     */
    @Query("DELETE FROM listening_days WHERE deviceId = :deviceId AND day = :day")
    suspend fun deleteListening(deviceId: String, day: String)

    /**
     * Passing null clears the book's cover uri.
     */
    @Query("UPDATE books SET coverUri = :uri WHERE bookKey = :key")
    suspend fun setBookCoverUri(key: String, uri: String?)

    /**
     * Passing null clears the description.
     */
    @Query("UPDATE books SET description = :text WHERE bookKey = :key")
    suspend fun setBookDescription(key: String, text: String?)

    /**
     * Matches the book by primary key.
     */
    @Update
    suspend fun updateBook(b: BookEntity)

    /**
     * Makes this root's books and files match the given list, in one transaction.
     */
    @Transaction
    suspend fun replaceRootBooks(rootId: Long, books: List<BookWithFiles>) {
        // Keys of the incoming books; they decide which stored books survive.
        val keys = books.map { it.book.bookKey }
        // An empty scan means the root has no books left, so all its books are deleted without
        // building an empty NOT IN list.
        if (keys.isEmpty()) {
            deleteBooksOfRoot(rootId)
        } else {
            // Drops books that disappeared from the root; their files are handled by
            // deleteOrphanFiles at the end.
            deleteBooksOfRootNotIn(rootId, keys)
        }
        // Updates kept books and inserts new ones.
        upsertBooks(books.map { it.book })
        // Clears the incoming books' old files before reinsertion, so a file no longer in a book
        // does not linger.
        if (keys.isNotEmpty()) deleteFiles(keys)
        // Reinserts the full current file list of every incoming book.
        insertFiles(books.flatMap { it.files })
        // Removes files of books deleted above, and any orphans elsewhere. Example: the root held
        // A and B and the scan returns only A; B is deleted, A's files are replaced, and B's files
        // go here.
        deleteOrphanFiles()
    }
}
