package galvinix.app.data

import galvinix.app.covers.CoverHash
import galvinix.app.notes.BookNote
import galvinix.app.notes.BookNotes
import galvinix.app.playback.PlayerStore
import galvinix.app.sync.StopLimit
import galvinix.app.sync.SyncStop
import galvinix.core.discover.DescriptionText
import galvinix.core.model.Candidate
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Library database access: library folders and scans, playback progress,
 * stops, confirmations, read marks, covers, descriptions, ratings, listening
 * time, bookmarks and notes.
 *
 * [upsertScan] replaces the books of a library folder with the scanned set.
 */
class LibraryRepository(
    private val dao: LibraryDao,
    /** Runs after a bookmarks edit. Default is a no-op. */
    private val bookmarksChanged: () -> Unit = {},
    /** Runs after a notes edit. Default is a no-op. */
    private val notesChanged: () -> Unit = {},
) : PlayerStore {

    fun roots(): Flow<List<RootEntity>> = dao.roots()

    fun syncDevices(): Flow<List<SyncDeviceEntity>> = dao.syncDevices()

    suspend fun root(id: Long): RootEntity? = dao.root(id)

    /** Registers a folder; an already-registered tree (same URI) is its existing id. */
    suspend fun addRoot(treeUri: String, displayName: String): Long {
        val existing = dao.rootByUri(treeUri)
        // For a known URI the stored displayName is kept, not updated.
        if (existing != null) return existing.id
        return dao.insertRoot(RootEntity(treeUri = treeUri, displayName = displayName))
    }

    /** Forgets a folder: its books, orphaned files and the folder row are
     *  deleted. The embedded and downloaded covers of its books are then
     *  deleted too and returned to the caller. */
    suspend fun removeRoot(id: Long): List<CoverEntity> {
        // The keys are read before the books go.
        val keys = dao.booksOfRoot(id).map { it.bookKey }
        dao.deleteBooksOfRoot(id)
        dao.deleteOrphanFiles()
        dao.deleteRoot(id)
        val gone =
            keys.flatMap { dao.coversOnce(it) }
                .filter { it.kind == "embedded" || it.kind == "downloaded" }
        gone.forEach { dao.deleteCover(it.id) }
        return gone
    }

    fun books(): Flow<List<BookEntity>> = dao.books()

    fun book(key: String): Flow<BookWithFiles?> = dao.bookWithFiles(key)

    override suspend fun bookOnce(key: String): BookWithFiles? = dao.bookWithFilesOnce(key)

    /** The audio files known under one library folder. */
    suspend fun knownFiles(rootId: Long): List<AudioFileEntity> = dao.filesOfRoot(rootId)

    /**
     * Records a completed scan of one library folder: replaces the folder's
     * books with the scanned set, with confirmations, the shown description,
     * the shown cover and the first-seen time applied, and stamps the folder's
     * scan time.
     */
    suspend fun upsertScan(rootId: Long, books: List<BookWithFiles>, scannedAt: Long = System.currentTimeMillis()) {
        // Every source that decides a book's presentation, read once.
        val confirmations = dao.confirmationsOnce().associateBy { it.bookKey }
        val coversByBook = dao.allCoversOnce().groupBy { it.bookKey }
        val coverChoices = dao.coverChoicesOnce().associateBy { it.bookKey }
        val firstSeen = dao.booksOfRoot(rootId).associate { it.bookKey to it.addedAt }
        val descriptionsByBook = dao.allDescriptionsOnce().groupBy { it.bookKey }
        val descriptionChoices = dao.descriptionChoicesOnce().associateBy { it.bookKey }
        val prepared = books.map { scanned ->
            val key = scanned.book.bookKey
            val confirmation = confirmations[key]
            val book = if (confirmation != null) {
                Identification.apply(scanned.book, confirmation)
            } else {
                scanned.book
            }
            // A book already in the library keeps its first-seen time; a new one
            // gets the time of this scan.
            val added = firstSeen[key].takeIf { it != null && it > 0 } ?: scannedAt
            val texts = descriptionsByBook[key].orEmpty()
            val picked =
                DescriptionResolver.resolve(
                    book.fileDescription,
                    book.language,
                    texts,
                    descriptionChoices[key],
                )
            // The scanned files are kept; the description becomes null when the resolver picks
            // nothing.
            scanned.copy(
                book = book.copy(
                    description = picked?.text,
                    coverUri = CoverResolver.resolve(book, coversByBook[key].orEmpty(), coverChoices[key]),
                    addedAt = added,
                ),
            )
        }
        // The prepared set replaces the folder's books as a whole.
        dao.replaceRootBooks(rootId, prepared)
        // If the root row is gone, the scan time is not stamped.
        dao.root(rootId)?.let { dao.updateRoot(it.copy(lastScanAt = scannedAt)) }
    }

    fun progress(key: String): Flow<ProgressEntity?> = dao.progress(key)

    override suspend fun progressOnce(key: String): ProgressEntity? = dao.progressOnce(key)

    fun allProgress(): Flow<List<ProgressEntity>> = dao.allProgress()

    override suspend fun saveProgress(p: ProgressEntity) = dao.upsertProgress(p)

    fun stops(key: String): Flow<List<StopEntity>> = dao.stops(key)

    /** Records a stop and trims the book's stops to 100. */
    suspend fun addStop(stop: StopEntity): Long {
        val rowId = dao.insertStop(stop)
        // Trimming runs after the insert, so the new stop counts toward the limit.
        dao.trimStops(stop.bookKey, StopLimit.MAX)
        return rowId
    }

    /** See [LibraryDao.settleStop]. */
    suspend fun settleStop(id: Long) = dao.settleStop(id)

    /** Settles a book's stop at `at`; see [LibraryDao.settleStopAt]. */
    suspend fun settleStopAt(bookKey: String, at: Long) = dao.settleStopAt(bookKey, at)

    /**
     * Deletes one stop and tombstones its sync identity. No-op for an absent
     * id. [at] stamps the tombstone.
     */
    suspend fun deleteStop(id: Long, at: Long = System.currentTimeMillis()) {
        // The stop is read before deleting because its sync id is built from deviceId, at and
        // bookKey.
        val stop = dao.stopById(id) ?: return
        dao.deleteStop(id)
        dao.upsertTombstone(
            SyncTombstoneEntity("stop", SyncStop.id(stop.deviceId, stop.at, stop.bookKey), at),
        )
    }

    fun confirmation(key: String): Flow<ConfirmationEntity?> = dao.confirmation(key)

    suspend fun confirmationsOnce(): List<ConfirmationEntity> = dao.confirmationsOnce()

    /** Every confirmation, observed. */
    fun confirmations(): Flow<List<ConfirmationEntity>> = dao.confirmations()

    /** The books of one library folder. */
    suspend fun booksOfRoot(rootId: Long): List<BookEntity> = dao.booksOfRoot(rootId)

    /**
     * Applies a confirmed search result: stores the confirmation, applies it to
     * the book, offers the candidate's description and resets the book's rating.
     */
    suspend fun confirm(book: BookEntity, c: Candidate, deviceId: String, at: Long = System.currentTimeMillis()) {
        val confirmation = ConfirmationEntity.from(book.bookKey, c, at, deviceId)
        dao.upsertConfirmation(confirmation)
        dao.updateBook(Identification.apply(book, confirmation))
        // The candidate's description is offered like any other text; a
        // candidate whose source is "user" offers none.
        val own = DescriptionText.clean(c.description)
        if (own != null && c.source != "user") {
            addDescriptions(
                book.bookKey,
                listOf(
                    DescriptionEntity(
                        bookKey = book.bookKey,
                        kind = "downloaded",
                        text = own,
                        source = c.source,
                        language = c.language,
                        pageUrl = c.url,
                        addedAt = at,
                    ),
                ),
                byUser = true,
            )
        }
        // The book row was just rewritten, so the shown text is recomputed even when no
        // description was added.
        refreshDescription(book.bookKey)
        // A confirmation changes which book this is, so the old rating no longer applies.
        dao.deleteRating(book.bookKey)
    }

    /** Drops a confirmation (tombstoning it) and reverts the book to its detected identity. Resets the rating. */
    suspend fun forgetConfirmation(book: BookEntity, at: Long = System.currentTimeMillis()) {
        dao.deleteConfirmation(book.bookKey)
        // The "pick" tombstone is keyed by the book key alone.
        dao.upsertTombstone(SyncTombstoneEntity("pick", book.bookKey, at))
        dao.updateBook(Identification.revert(book))
        refreshDescription(book.bookKey)
        dao.deleteRating(book.bookKey)
    }

    /**
     * Merges a freshly detected [detected] identity into the stored book. If the
     * book was confirmed, the confirmation is applied over the merged result.
     */
    suspend fun applyDetection(existing: BookEntity, detected: BookEntity) {
        val merged = Identification.merge(existing, detected)
        // The confirmation is read as a one-time snapshot of the flow.
        val confirmation = dao.confirmation(existing.bookKey).first()
        dao.updateBook(if (confirmation != null) Identification.apply(merged, confirmation) else merged)
        refreshDescription(existing.bookKey)
    }

    fun readMarks(): Flow<List<ReadMarkEntity>> = dao.readMarks()

    fun readMark(key: String): Flow<ReadMarkEntity?> = dao.readMark(key)

    suspend fun markRead(key: String, deviceId: String, at: Long = System.currentTimeMillis()) =
        dao.upsertReadMark(ReadMarkEntity(key, at, deviceId))

    suspend fun unmarkRead(key: String, at: Long = System.currentTimeMillis()) {
        dao.deleteReadMark(key)
        // The "read" tombstone is keyed by the book key alone.
        dao.upsertTombstone(SyncTombstoneEntity("read", key, at))
    }

    fun covers(key: String): Flow<List<CoverEntity>> = dao.covers(key)

    /** Every cover for every book, observed. */
    fun allCovers(): Flow<List<CoverEntity>> = dao.allCovers()

    fun coverChoice(key: String): Flow<CoverChoiceEntity?> = dao.coverChoice(key)

    suspend fun coversOnce(key: String): List<CoverEntity> = dao.coversOnce(key)

    suspend fun coverChoiceOnce(key: String): CoverChoiceEntity? = dao.coverChoiceOnce(key)

    /** Stores a cover and refreshes the book's shown cover. */
    suspend fun addCover(c: CoverEntity): Long =
        dao.insertCover(c).also { refreshCover(c.bookKey) }

    /**
     * Deletes a cover and returns it; null for an absent row. A picked or
     * downloaded cover whose file can be hashed is tombstoned by that hash.
     */
    suspend fun deleteCover(id: Long, at: Long = System.currentTimeMillis()): CoverEntity? {
        val cover = dao.cover(id) ?: return null
        if (cover.kind == "picked" || cover.kind == "downloaded") {
            // The hash is taken while the row still exists. When it is null, the cover is deleted
            // with no tombstone.
            val hash = CoverHash.of(File(cover.path))
            if (hash != null) {
                dao.upsertTombstone(SyncTombstoneEntity("cover", "${cover.bookKey}|$hash", at))
            }
        }
        dao.deleteCover(id)
        // The shown cover is recomputed after the row is gone, so it cannot still resolve to the
        // deleted cover.
        refreshCover(cover.bookKey)
        return cover
    }

    /** Stores the user's cover choice and refreshes the book's shown cover. */
    suspend fun chooseCover(key: String, kind: String, ref: String?) {
        dao.upsertCoverChoice(CoverChoiceEntity(key, kind, ref))
        refreshCover(key)
    }

    /** Recomputes the book's shown cover from its covers and the user's choice. */
    suspend fun refreshCover(key: String) {
        // An unknown book key leaves nothing to update.
        val book = dao.book(key) ?: return
        val covers = dao.coversOnce(key)
        val choice = dao.coverChoiceOnce(key)
        dao.setBookCoverUri(key, CoverResolver.resolve(book, covers, choice))
    }

    /** A book's description texts. */
    fun descriptions(key: String): Flow<List<DescriptionEntity>> = dao.descriptions(key)

    /** Every description of every book, observed. */
    fun allDescriptions(): Flow<List<DescriptionEntity>> = dao.allDescriptions()

    /** Every description choice of every book, observed. */
    fun descriptionChoices(): Flow<List<DescriptionChoiceEntity>> = dao.descriptionChoices()

    suspend fun descriptionsOnce(key: String): List<DescriptionEntity> = dao.descriptionsOnce(key)

    fun descriptionChoice(key: String): Flow<DescriptionChoiceEntity?> = dao.descriptionChoice(key)

    suspend fun descriptionChoiceOnce(key: String): DescriptionChoiceEntity? = dao.descriptionChoiceOnce(key)

    /**
     * Offers texts for a book. Unusable texts and duplicates of a stored text
     * (removed ones included) are skipped, except that a removed text is
     * brought back as downloaded when [byUser] is set.
     *
     * Returns how many texts were added or brought back.
     */
    suspend fun addDescriptions(key: String, texts: List<DescriptionEntity>, byUser: Boolean = false): Int {
        val existing =
            dao.descriptionsWithRemoved(key).associateByTo(HashMap()) { DescriptionText.key(it.text) }
        var added = 0
        for (text in texts) {
            // Trimming comes before both the usability check and the key, so " abc " and "abc"
            // count as the same text.
            val clean = text.text.trim()
            if (!DescriptionResolver.usable(clean)) continue
            val textKey = DescriptionText.key(clean)
            when (val row = existing[textKey]) {
                null -> {
                    val id = dao.insertDescription(text.copy(id = 0L, bookKey = key, text = clean))
                    // The new row goes into the map so a second copy of the same text in this
                    // batch is skipped rather than inserted again.
                    existing[textKey] = text.copy(id = id)
                    added++
                }
                // A removed text comes back only by the user's hand, as downloaded.
                else -> {
                    if (!byUser || row.kind != "removed") continue
                    dao.updateDescription(row.copy(kind = "downloaded"))
                    // With the row now marked downloaded, a repeat of the same text later in the
                    // batch fails the removed check and is not counted twice.
                    existing[textKey] = row.copy(kind = "downloaded")
                    added++
                }
            }
        }
        // The description is recomputed only when something was added or brought back.
        if (added > 0) refreshDescription(key)
        return added
    }

    /** Stores the user's own text, reusing the one already there. A blank text
     *  deletes it instead. */
    suspend fun saveCustomDescription(key: String, text: String, at: Long = System.currentTimeMillis()) {
        // Only the first custom row is reused or deleted.
        val existing = dao.descriptionsOnce(key).firstOrNull { it.kind == "custom" }
        val clean = text.trim()
        if (clean.isEmpty()) {
            // Deleting the custom row also tombstones it and drops a choice that pointed at it.
            if (existing != null) deleteDescription(existing.id, at)
            return
        }
        // The id is passed as a string, the same form deleteDescription compares against when it
        // drops a choice.
        val id =
            existing?.let {
                dao.updateDescription(it.copy(text = clean, addedAt = at))
                it.id
            }
                ?: dao.insertDescription(
                    DescriptionEntity(
                        bookKey = key,
                        kind = "custom",
                        text = clean,
                        source = null,
                        language = null,
                        pageUrl = null,
                        addedAt = at,
                    ),
                )
        // The saved text becomes the chosen one.
        chooseDescription(key, "item", id.toString())
    }

    /** Removes a description. A custom one is tombstoned; a downloaded one is
     *  kept as removed instead of deleted. A choice pointing at the row goes
     *  with it. */
    suspend fun deleteDescription(id: Long, at: Long = System.currentTimeMillis()) {
        val row = dao.description(id) ?: return
        if (row.kind == "custom") {
            // The tombstone key is the book key and the text key joined by "|", so a synced copy
            // of the same text under that book can be matched.
            dao.upsertTombstone(
                SyncTombstoneEntity("description", "${row.bookKey}|${DescriptionText.key(row.text)}", at),
            )
        }
        // A row of any other kind, including one already removed, is deleted outright.
        if (row.kind == "downloaded") {
            // Crossed out, not forgotten: the row keeps the text from being added again.
            dao.updateDescription(row.copy(kind = "removed"))
        } else {
            dao.deleteDescription(id)
        }
        val choice = dao.descriptionChoiceOnce(row.bookKey)
        // The choice is cleared only when it names this exact row by id; a choice of another kind
        // stays.
        if (choice?.kind == "item" && choice.ref == id.toString()) {
            dao.deleteDescriptionChoice(row.bookKey)
        }
        refreshDescription(row.bookKey)
    }

    /** Stores the user's description choice and refreshes the shown text. */
    suspend fun chooseDescription(key: String, kind: String, ref: String?) {
        dao.upsertDescriptionChoice(DescriptionChoiceEntity(key, kind, ref))
        refreshDescription(key)
    }

    /**
     * Recomputes the shown description from the book's file text, its stored
     * texts and the user's choice ([DescriptionResolver]).
     *
     * No-op when nothing changed.
     */
    suspend fun refreshDescription(key: String) {
        val book = dao.book(key) ?: return
        val shown =
            DescriptionResolver
                .resolve(
                    book.fileDescription,
                    book.language,
                    dao.descriptionsOnce(key),
                    dao.descriptionChoiceOnce(key),
                )?.text
        // When the result is unchanged, the book row is not written.
        if (shown == book.description) return
        dao.setBookDescription(key, shown)
    }

    /** Recomputes the shown description of every book. */
    suspend fun refreshDescriptions() {
        // The book list is a one-time snapshot; books added during the loop are not refreshed.
        for (book in dao.books().first()) refreshDescription(book.bookKey)
    }

    suspend fun descriptionAttempt(key: String): Long? = dao.descriptionAttempt(key)

    /** Records a description lookup attempt for a book at [at]. See [DescriptionAttemptEntity]. */
    suspend fun markDescriptionAttempt(key: String, at: Long) =
        dao.upsertDescriptionAttempt(DescriptionAttemptEntity(key, at))

    fun ratings(): Flow<List<RatingEntity>> = dao.ratings()

    fun rating(key: String): Flow<RatingEntity?> = dao.rating(key)

    suspend fun ratingOnce(key: String): RatingEntity? = dao.ratingOnce(key)

    suspend fun saveRating(r: RatingEntity) = dao.upsertRating(r)

    fun listening(): Flow<List<ListeningEntity>> = dao.listening()

    suspend fun listeningOnce(): List<ListeningEntity> = dao.listeningOnce()

    /** Adds [ms] of listening to [day]'s counter. A no-op for nothing listened. */
    suspend fun addListening(deviceId: String, day: LocalDate, ms: Long) {
        // Zero or negative amounts are dropped. The day is stored in LocalDate's ISO yyyy-MM-dd
        // text form.
        if (ms > 0) dao.addListening(deviceId, day.toString(), ms)
    }

    fun ownRatings(): Flow<List<OwnRatingEntity>> = dao.ownRatings()

    fun ownRating(key: String): Flow<OwnRatingEntity?> = dao.ownRating(key)

    suspend fun ownRatingOnce(key: String): OwnRatingEntity? = dao.ownRatingOnce(key)

    /**
     * Sets a book's own stars, or removes them when [OwnRatingEntity.clean]
     * yields nothing. Removal writes a tombstone.
     */
    suspend fun setOwnRating(key: String, stars: Int?, at: Long = System.currentTimeMillis()) {
        val clean = OwnRatingEntity.clean(stars)
        if (clean != null) {
            dao.upsertOwnRating(OwnRatingEntity(key, clean, at))
        } else {
            dao.deleteOwnRating(key)
            // Only removal writes a tombstone; setting stars does not.
            dao.upsertTombstone(SyncTombstoneEntity("star", key, at))
        }
    }

    fun bookmarks(key: String): Flow<List<BookmarkEntity>> = dao.bookmarks(key)

    /** Saves a bookmark, giving it a uid if it has none, and reports the change. */
    suspend fun addBookmark(b: BookmarkEntity): Long {
        // Every saved bookmark has a uid, which deleteBookmark needs for its tombstone.
        val row = if (b.uid.isBlank()) b.copy(uid = UUID.randomUUID().toString()) else b
        val id = dao.insertBookmark(row)
        bookmarksChanged()
        return id
    }

    // This returns the current value of the flow, not a live list.
    suspend fun bookmarksOnce(key: String): List<BookmarkEntity> = dao.bookmarks(key).first()

    /** Every bookmark of every book, observed. */
    fun allBookmarks(): Flow<List<BookmarkEntity>> = dao.allBookmarks()

    /** Every book with its files. */
    suspend fun booksWithFilesOnce(): List<BookWithFiles> = dao.booksWithFilesOnce()

    suspend fun bookmarkOnce(id: Long): BookmarkEntity? = dao.bookmarkById(id)

    /** Sets the note a bookmark carries, cleaned by [BookmarkNote], and
     *  reports the change. */
    suspend fun setBookmarkNote(id: Long, note: String?, at: Long = System.currentTimeMillis()) {
        dao.setBookmarkNote(id, BookmarkNote.clean(note), at)
        bookmarksChanged()
    }

    /** Removes a bookmark, tombstoning its uid, but only when the row actually
     *  existed and has a uid. */
    suspend fun deleteBookmark(id: Long, at: Long = System.currentTimeMillis()) {
        val bookmark = dao.bookmarkById(id) ?: return
        dao.deleteBookmark(id)
        // A bookmark stored without a uid is removed without a tombstone.
        if (bookmark.uid.isNotBlank()) {
            dao.upsertTombstone(SyncTombstoneEntity("bookmark", bookmark.uid, at))
        }
        bookmarksChanged()
    }

    // --- Free-form book notes ---

    /** One book's notes. */
    fun bookNotes(key: String): Flow<List<BookNote>> = dao
        .bookNotes(key)
        .map { rows ->
            rows.map { it.toNote() }
        }

    /** Every note of every book, observed. */
    fun allBookNotes(): Flow<List<BookNote>> = dao
        .allBookNotes()
        .map { rows ->
            rows.map { it.toNote() }
        }

    /** The keys of the books that have at least one note, observed. */
    fun bookKeysWithNotes(): Flow<Set<String>> = dao.bookKeysWithNotes().map { it.toSet() }

    suspend fun bookNoteOnce(uid: String): BookNote? = dao.bookNoteByUid(uid)?.toNote()

    /**
     * Saves a note (uid blank creates one) and returns it as stored; one
     * already stored under this uid keeps its creation time. A note with
     * neither title nor text is not saved, and a stored one emptied by the
     * edit is deleted.
     */
    suspend fun saveBookNote(n: BookNote, at: Long = System.currentTimeMillis()): BookNote {
        // A blank uid is never looked up; such a note is always treated as new.
        val stored = n.uid.takeIf { it.isNotBlank() }?.let { dao.bookNoteByUid(it) }
        if (BookNotes.isEmpty(n.title, n.text)) {
            stored?.let { deleteBookNote(it.uid, at) }
            // An empty note is returned unchanged, blank uid included, and nothing is written.
            return n
        }
        val note = n.copy(
            uid = n.uid.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            createdAt = stored?.createdAt ?: n.createdAt.takeIf { it > 0 } ?: at,
            changedAt = at,
        )
        // Id 0 marks a new row; reusing the stored id makes the upsert overwrite that row.
        dao.upsertBookNote(note.toEntity(stored?.id ?: 0L))
        notesChanged()
        return note
    }

    /** Removes a note, leaving a tombstone, and returns what it held so an undo
     *  can restore it; null when no such note exists. */
    suspend fun deleteBookNote(uid: String, at: Long = System.currentTimeMillis()): BookNote? {
        val stored = dao.bookNoteByUid(uid) ?: return null
        dao.deleteBookNoteLeavingTombstone(uid, at)
        notesChanged()
        return stored.toNote()
    }

    /**
     * Puts an undone deletion back, unless the stored note has a newer change.
     * The note's tombstone is cleared along with the restore.
     */
    suspend fun restoreBookNote(n: BookNote, at: Long = System.currentTimeMillis()) {
        val stored = dao.bookNoteByUid(n.uid)
        // A stored note with the same changedAt is still overwritten; only a strictly newer change
        // wins.
        if (stored != null && stored.changedAt > n.changedAt) return
        // The restore is stamped with the restore time, so it now counts as the latest change.
        dao.restoreBookNoteClearingTombstone(n.copy(changedAt = at).toEntity(stored?.id ?: 0L))
        notesChanged()
    }
}
