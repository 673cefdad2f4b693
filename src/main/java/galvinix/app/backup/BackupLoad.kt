/*
 * Reads a backup zip or a sync export into a Read, measures it against this library for a preview,
 * loads the chosen parts, and can roll a load back. apply writes cover pictures to files first. It
 * then runs the database part as one transaction through ApplyInTransaction, which is handed this
 * instance and AtomicReferences to fill with the table changes, the sync report and the loaded
 * settings. Remote libraries and the book queue are written after that. The resulting LoadJournal
 * is what undo later reverses. The same journal also rewinds the load if those last writes fail.
 */
package galvinix.app.backup

import galvinix.app.covers.CoverHash
import galvinix.app.covers.CoverStore
import galvinix.app.covers.ImageSniff
import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.CoverEntity
import galvinix.app.data.DescriptionChoiceEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.data.DescriptionResolver
import galvinix.app.data.Identification
import galvinix.app.data.LibraryDao
import galvinix.app.data.LibraryRepository
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.share.store.RemoteDao
import galvinix.app.share.store.RemoteLibraryEntity
import galvinix.app.sync.SettingsBackup
import galvinix.app.sync.SettingsSync
import galvinix.app.sync.SyncCodec
import galvinix.app.sync.SyncDb
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncKinds
import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncState
import galvinix.core.discover.DescriptionText
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * settings may be null; then no settings snapshot is taken and none is restored on undo.
 */
class BackupLoad(
    private val db: SyncDb,
    internal val engine: SyncEngine,
    internal val repo: LibraryRepository,
    private val covers: CoverStore,
    internal val settings: SettingsSync?,
    private val remote: RemoteDao,
    private val host: BackupHost,
    private val clock: () -> Long,
) {

    /**
     * Read from db on each use rather than kept in a field.
     */
    private val dao: LibraryDao get() = db.dao

    /** reads a backup zip or a sync export; anything unreadable is Damaged */
    suspend fun read(src: LoadSource): Read {
        // A factory rather than a stream, because the source is opened twice: once to sniff two
        // bytes, then again to read it whole.
        val open: () -> InputStream = when (src) {
            is LoadSource.InFolder -> {
                // Cancellation is rethrown so that a cancelled load is not reported as Damaged;
                // any other failure to reach the folder is.
                val folder = try { host.folder() } catch (e: CancellationException) { throw e }
                    catch (_: Exception) { null }
                    ?: return Read.Damaged
                val name = src.name
                { folder.open(name) }
            }
            is LoadSource.Picked -> src.open
        }
        return try {
            // Fewer than two bytes read, including an empty source, counts as Damaged.
            val head = ByteArray(2)
            val got = open().use { it.read(head) }
            if (got < 2) return Read.Damaged
            // A zip entry starts with the bytes "PK"; anything else is treated as export text.
            if (head[0] != 'P'.code.toByte() || head[1] != 'K'.code.toByte()) {
                // bounded gives null past MAX_EXPORT, and that case is Damaged too.
                val text = open().use { bounded(it) }?.decodeToString()
                    ?: return Read.Damaged
                when (val decoded = SyncCodec.decode(text)) {
                    is SyncCodec.Decoded.Ok -> Read.Export(decoded.state)
                    is SyncCodec.Decoded.Bad -> if (decoded.reason == SyncCodec.Reason.NEWER) {
                        // Only a NEWER refusal still yields metadata, parsed loosely from the
                        // text; every other decode refusal is Damaged.
                        Read.Newer(exportMeta(text))
                    } else {
                        Read.Damaged
                    }
                }
            } else {
                // BackupZip gets the factory, so it can reopen the source as it needs.
                when (val opened = BackupZip.open(open)) {
                    is BackupZip.Opened.Ok -> Read.Full(opened.backup, opened.images)
                    is BackupZip.Opened.Newer -> Read.Newer(opened.meta)
                    BackupZip.Opened.Damaged -> Read.Damaged
                }
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as above; the catch below turns every other exception,
            // e.g. an I/O or parse error, into Damaged.
            throw e
        } catch (_: Exception) {
            Read.Damaged
        }
    }

    /** what a read file holds, measured against this library */
    suspend fun preview(read: Read): LoadPreview {
        // Keys of the books this library has, used to count what the file names but this library
        // lacks.
        val here = dao.bookNames().mapTo(HashSet()) { it.bookKey }
        if (read is Read.Export) {
            val keys = recordKeys(read.state)
            val meta = exportMeta(read.state)
            // An export carries no covers, descriptions, picks or stars, so those counts are zero;
            // books are the distinct keys across its record lists.
            val counts = BackupCounts(0, 0, 0, 0, keys.size, read.state.notes.size)
            val missing = keys.count { it !in here }
            // An export has no folders to list and passes true for both trailing flags, where a
            // full backup passes syncedDefault() and false.
            return LoadPreview(meta, counts, missing, emptyList(), true, true)
        }
        // Newer and Damaged reads fail here with IllegalArgumentException.
        require(read is Read.Full) { "a refused file has no preview" }
        val b = read.backup
        val missing = b.books.filter { it.bookKey !in here }
        // Descriptions of kind "removed" are not counted, and books count distinct keys: entries
        // a, a, b give 2.
        val counts = BackupCounts(
            b.covers.size,
            b.descriptions.count { it.kind != "removed" },
            b.picks.size,
            b.stars.size,
            b.books.map { it.bookKey }.distinct().size,
            b.synced.notes.size,
        )
        // Missing books are counted by distinct key, and their folders are listed distinct and
        // sorted.
        return LoadPreview(
            b.meta,
            counts,
            missing.map { it.bookKey }.distinct().size,
            missing.map { it.folder }.distinct().sorted(),
            syncedDefault(),
            false,
        )
    }

    /** the synced part is chosen by default unless every kind already syncs */
    private suspend fun syncedDefault(): Boolean = host.syncKinds()?.let { kinds ->
        !kinds.progress || !kinds.bookmarks || !kinds.notes || !kinds.statistics || !kinds.settings
    } ?: true

    /** loads the chosen parts; a failure undoes what was written */
    suspend fun apply(read: Read, choice: LoadChoice): Applied {
        // backup is null for an export, so every backup-only part below is switched off for it.
        val backup = (read as? Read.Full)?.backup
        val state = when (read) {
            is Read.Full -> read.backup.synced
            is Read.Export -> read.state
            else -> throw IllegalArgumentException("a refused file is not loaded")
        }
        // An export always loads its synced part; a full backup loads it only when chosen.
        val wantSettings = backup == null || choice.synced
        val wantDescriptions = backup != null && choice.descriptions
        val wantPicks = backup != null && choice.picks
        val here = dao.bookNames().mapTo(HashSet()) { it.bookKey }
        // Old keys this device's key map already holds.
        val known = dao.keyMapOnce().mapTo(HashSet()) { it.oldKey }

        // Every book key the chosen parts touch, handed to LoadTables and to the transaction step.
        val books = HashSet<String>()
        if (backup != null) {
            if (choice.covers) { backup.covers.mapTo(books) { it.bookKey }; backup.coverChoices.mapTo(books) { it.bookKey } }
            if (wantDescriptions) { backup.descriptions.mapTo(books) { it.bookKey }; backup.descriptionChoices.mapTo(books) { it.bookKey } }
            if (wantPicks) backup.picks.mapTo(books) { it.bookKey }
        }
        // keys the file's key map renames and this device has not mapped yet
        if (wantSettings) {
            // Only renames not yet mapped here add keys: an entry old "a", new "b" with "a"
            // unknown adds both a and b, while one with old equal to new adds nothing.
            for (m in state.keyMap) if (m.old != m.new && m.old !in known) {
                books.add(m.old); books.add(m.new)
            }
        }

        // Built before any write, from the key set above.
        val tables = LoadTables(dao, books)
        // Taken before anything is written, so a failure or an undo can restore it.
        val settingsBefore = if (wantSettings) settings?.snapshot() else null
        // Paths of picture files this load wrote, so that cleanup can delete them.
        val written = ArrayList<String>()
        // The transaction step sets this; the !! below relies on it being non-null afterwards.
        val changes = AtomicReference<List<TableChanges<*>>?>(emptyList())
        val report = AtomicReference<SyncReport?>()
        val settingsLoaded = AtomicReference<SettingsBackup?>()

        try {
            // Pictures are written outside the transaction, since files are not part of it; they
            // are null unless a full backup's covers are chosen.
            val pictures = if (backup != null && choice.covers) {
                pictures(backup, (read as Read.Full).images, written)
            } else null
            db.transaction(
                ApplyInTransaction(tables, pictures, this, backup, wantDescriptions, wantPicks, wantSettings,
                    report, state, books, changes, settingsBefore, settingsLoaded)
            )
        } catch (e: Throwable) {
            // Run as NonCancellable so that the cleanup finishes even when the failure is a
            // cancellation; the original error is then rethrown.
            withContext(NonCancellable, CleanUpFailedApply(settingsBefore, this, written))
            throw e
        }

        // a failure from here on rewinds the whole load through the journal
        val libraries = ArrayList<RemoteLibraryEntity>()
        // The queue before and after, set only when this load replaced it.
        var queue: Pair<List<String>, List<String>>? = null
        // Present only when there is both a snapshot and settings that were loaded.
        val settingsPair = settingsBefore?.let { b -> settingsLoaded.get()?.let { Pair(b, it) } }
        // A lambda, so the journal sees the libraries and queue as they stand when it is called,
        // whether on failure or at the end.
        val journal = { LoadJournal(tables, changes.get()!!, written, settingsPair, libraries.toList(), queue) }
        try {
            if (backup != null) {
                // Only libraries unknown here are added, with both trailing numbers zero, and each
                // is recorded so that undo can remove it.
                for (l in backup.libraries) if (remote.library(l.id) == null) {
                    val row = RemoteLibraryEntity(l.id, l.name, l.host, l.port, l.fingerprint, 0L, 0L)
                    remote.upsertLibrary(row)
                    libraries.add(row)
                }
                // only an empty queue takes the backup's
                val current = host.bookQueue()
                // For example, an empty queue here and a backup queue [x, y] makes the queue [x,
                // y] and records ([], [x, y]).
                if (current.isEmpty() && backup.bookQueue.isNotEmpty()) {
                    host.setBookQueue(backup.bookQueue)
                    queue = Pair(current, backup.bookQueue)
                }
            }
        } catch (e: Throwable) {
            // Rewinds through the journal as it stands at the failure, under NonCancellable like
            // the cleanup above.
            withContext(NonCancellable, RewindFailedApply(this, journal))
            throw e
        }

        // The final journal; the counts below are taken from its recorded changes.
        val done = journal()
        val progressChanged = report.get()?.progressChanged ?: emptyList()
        // Covers count only rows newly inserted (no before, some after); descriptions count
        // written rows not of kind "removed"; picks, stars and notes count every row left written;
        // new books are distinct changed keys not in this library before.
        val outcome = LoadOutcome(
            done.of(tables.covers).count { it.before == null && it.after != null },
            applyWritten(done, tables.descriptions) { it.kind != "removed" },
            applyWritten(done, tables.picks),
            applyWritten(done, tables.stars),
            applyWritten(done, tables.notes),
            changes.get()!!.flatMap { it.books() }.filter { it !in here }.toSet().size,
            progressChanged,
        )
        return Applied(outcome, LoadDone(progressChanged, libraries.isNotEmpty()), done)
    }

    /** rolls back what apply did */
    suspend fun undo(journal: LoadJournal): LoadDone {
        // The transaction returns the changes it reverted per table; settings, libraries and the
        // queue are restored after it.
        val reverted = db.transaction(UndoInTransaction(journal, this))
        journal.settings?.let { (before, loaded) -> settings?.restore(before, loaded) }
        var libraryRemoved = false
        for (l in journal.libraries) {
            // only a row still as it was added; one changed since is left
            if (remote.library(l.library) == l) { remote.deleteLibrary(l.library); libraryRemoved = true }
        }
        journal.queue?.let { (before, after) ->
            // only the queue apply wrote; one changed since stays
            if (host.bookQueue() == after) host.setBookQueue(before)
        }
        // Run after the rows are reverted, so that pictures no cover row points at any more are
        // deleted.
        dropUnused(journal.pictures)
        @Suppress("UNCHECKED_CAST")
        val progress = (reverted[journal.tables.progress] ?: emptyList()) as List<RowChange<ProgressEntity>>
        val undone = progress.mapNotNull { (it.after ?: it.before)?.bookKey }.distinct()
        return LoadDone(undone, libraryRemoved)
    }

    /** deletes written pictures that no cover row points at */
    internal suspend fun dropUnused(paths: List<String>) {
        // An empty list skips the cover query.
        if (paths.isEmpty()) return
        // A path still named by any cover row is kept, even if this load wrote it.
        val used = dao.allCoversOnce().mapTo(HashSet()) { it.path }
        for (p in paths) if (p !in used) covers.delete(p)
    }

    /** writes the backup's pictures not already here, each under a tag taken from its hash */
    private suspend fun pictures(backup: Backup, images: BackupZip.ImageStream, written: MutableList<String>): Pictures {
        // Maps (book key, picture hash) to cover id for this library's downloaded and picked
        // covers; unreadable files give no hash and are skipped, and the first id wins for
        // duplicates.
        val ids = HashMap<Pair<String, String>, Long>()
        for (c in dao.allCoversOnce()) if (c.kind == "downloaded" || c.kind == "picked") {
            CoverHash.of(File(c.path))?.let { ids.putIfAbsent(Pair(c.bookKey, it), c.id) }
        }
        // Cover tombstone ids have the form "bookKey|image", matching the lookup below.
        val removedAt = dao.tombstonesOnce().filter { it.kind == "cover" }.associate { it.id to it.at }
        // A cover removed here at 200 and added in the backup at 150 is skipped; one added at 250
        // is kept.
        val wanted = backup.covers
            .filter { it.kind == "downloaded" || it.kind == "picked" }
            .filter { ids[Pair(it.bookKey, it.image)] == null }
            // a cover removed here after it was added stays removed
            .filter { removedAt["${it.bookKey}|${it.image}"]?.let { at -> at < it.addedAt } ?: true }
            .distinctBy { Pair(it.bookKey, it.image) }
        // Grouped by hash, so each image's bytes are read once for every book that uses it.
        val byImage = wanted.groupBy { it.image }
        val added = ArrayList<Pair<BackupCover, String>>()
        // images.each is called only for the wanted hashes and gives each one's bytes.
        if (byImage.isNotEmpty()) images.each(byImage.keys) { sha, bytes ->
            val type = ImageSniff.type(bytes)
            for (c in byImage.getValue(sha)) {
                // The tag depends only on the hash, so the same picture for the same book always
                // lands in the same file.
                val tag = "backup-" + sha.take(16)
                val target = covers.fileFor(c.bookKey, tag, type)
                // An existing file with the same hash is reused and not added to written, so
                // cleanup never deletes it.
                if (!target.exists() || CoverHash.of(target) != sha) {
                    written.add(covers.write(c.bookKey, tag, bytes, type).path)
                }
                // Recorded whether written or reused, so loadCovers adds a row pointing at the
                // file.
                added.add(Pair(c, target.path))
            }
        }
        return Pictures(added, ids)
    }

    /** adds the written pictures, then the backup's cover choices for books without one */
    internal suspend fun loadCovers(backup: Backup, p: Pictures) {
        // the pictures go into the catalogue first; the choices below point at them
        for ((c, path) in p.added) {
            // Each new id goes into the shared ids map, so the choices below can point at pictures
            // added just now.
            p.ids[Pair(c.bookKey, c.image)] = dao.insertCover(
                CoverEntity(bookKey = c.bookKey, kind = c.kind, path = path, source = c.source,
                    imageUrl = c.imageUrl, addedAt = c.addedAt))
        }
        for (ch in backup.coverChoices) {
            if (dao.coverChoiceOnce(ch.bookKey) != null) continue // a choice here is kept
            // "none" stores no value; "folder" needs a path; "cover" resolves to an id, either
            // this library's first embedded cover or the picture found by hash in ids; an unknown
            // kind or an unresolved id writes nothing.
            val row = when (ch.kind) {
                "none" -> CoverChoiceEntity(ch.bookKey, ch.kind, null)
                "folder" -> ch.folderPath?.let { CoverChoiceEntity(ch.bookKey, ch.kind, it) }
                "cover" -> {
                    val id = if (ch.embedded) {
                        dao.coversOnce(ch.bookKey).firstOrNull { it.kind == "embedded" }?.id
                    } else {
                        ch.image?.let { p.ids[Pair(ch.bookKey, it)] }
                    }
                    id?.let { CoverChoiceEntity(ch.bookKey, ch.kind, it.toString()) }
                }
                else -> null
            }
            if (row != null) dao.upsertCoverChoice(row)
        }
    }

    /** adds the catalogue texts, a custom text only when newer than yours and than its removal, then the choices */
    internal suspend fun loadDescriptions(backup: Backup) {
        val removedAt = HashMap<String, Long>()
        for (t in dao.tombstonesOnce()) if (t.kind == "description") {
            // Tombstone ids start with the book key before '|'; times for one book are combined
            // through LaterTime.
            removedAt.merge(t.id.substringBefore('|'), t.at) { a, b -> LaterTime(a, b) }
        }
        for ((key, rows) in backup.descriptions.groupBy { it.bookKey }) {
            // Downloaded and removed texts both go through repo.addDescriptions, removals
            // included.
            val catalogue = rows.filter { it.kind == "downloaded" || it.kind == "removed" }
                .map { DescriptionEntity(bookKey = key, kind = it.kind, text = it.text, source = it.source,
                    language = it.language, pageUrl = it.pageUrl, addedAt = it.addedAt) }
            if (catalogue.isNotEmpty()) repo.addDescriptions(key, catalogue)

            // The newest custom text that is usable after trimming; a book without one moves on to
            // the next.
            val typed = rows
                .filter { it.kind == "custom" && DescriptionResolver.usable(it.text.trim()) }
                .maxByOrNull { it.addedAt } ?: continue
            val mine = dao.descriptionsOnce(key).firstOrNull { it.kind == "custom" }
            // Mine at 100, backup at 120, removal at 130: this check passes, but the next one
            // skips it, since 120 is not after 130; equal times keep yours.
            if (typed.addedAt <= (mine?.addedAt ?: Long.MIN_VALUE)) continue
            if (typed.addedAt <= (removedAt[key] ?: Long.MIN_VALUE)) continue // deleted after
            // An existing custom row is updated in place, keeping its id.
            if (mine != null) dao.updateDescription(mine.copy(text = typed.text.trim(), addedAt = typed.addedAt))
            else dao.insertDescription(DescriptionEntity(bookKey = key, kind = "custom",
                text = typed.text.trim(), source = null, language = null, pageUrl = null, addedAt = typed.addedAt))
        }
        for (ch in backup.descriptionChoices) {
            // As with covers, a description choice already here is kept.
            if (dao.descriptionChoiceOnce(ch.bookKey) != null) continue
            // "item" finds a text here whose DescriptionText key matches, preferring one of the
            // same kind and otherwise taking any match; no match writes nothing.
            val row = when (ch.kind) {
                "none", "files" -> DescriptionChoiceEntity(ch.bookKey, ch.kind, null)
                "item" -> dao.descriptionsOnce(ch.bookKey)
                    .filter { DescriptionText.key(it.text) == ch.textKey }
                    .let { it.firstOrNull { d -> d.kind == ch.itemKind } ?: it.firstOrNull() }
                    ?.let { DescriptionChoiceEntity(ch.bookKey, ch.kind, it.id.toString()) }
                else -> null
            }
            if (row != null) dao.upsertDescriptionChoice(row)
        }
    }

    /** picks and own stars where newer than yours and than their removal, removed ratings where newer */
    internal suspend fun loadPicks(backup: Backup) {
        val removals = dao.tombstonesOnce()
        // Pick and star tombstones are keyed by book key.
        val pickGone = removals.filter { it.kind == "pick" }.associate { it.id to it.at }
        val starGone = removals.filter { it.kind == "star" }.associate { it.id to it.at }
        val confirmations = dao.confirmationsOnce().associateBy { it.bookKey }

        for (c in backup.picks) {
            val mine = confirmations[c.bookKey]
            // Equal times keep yours, like every comparison below.
            if (c.confirmedAt <= (mine?.confirmedAt ?: Long.MIN_VALUE)) continue
            if (c.confirmedAt <= (pickGone[c.bookKey] ?: Long.MIN_VALUE)) continue // took it off
            dao.upsertConfirmation(c)
            // The book row is updated too, through Identification.apply, when the book exists
            // here.
            dao.book(c.bookKey)?.let { dao.updateBook(Identification.apply(it, c)) }
        }
        for (s in backup.stars) {
            // Star values that clean rejects are skipped; accepted ones are stored in their
            // cleaned form.
            val stars = OwnRatingEntity.clean(s.stars) ?: continue
            val mine = dao.ownRatingOnce(s.bookKey)
            if (s.at <= (mine?.at ?: Long.MIN_VALUE)) continue
            if (s.at <= (starGone[s.bookKey] ?: Long.MIN_VALUE)) continue
            dao.upsertOwnRating(s.copy(stars = stars))
        }
        // a removed rating wins over an older one here
        for (r in backup.removedRatings) if (r.removed) {
            val mine = dao.ratingOnce(r.bookKey)
            if (r.at > (mine?.at ?: Long.MIN_VALUE)) dao.upsertRating(r)
        }
    }

    /**
     * Counts the journal's changes for one table whose after row exists and passes also.
     */
    private fun <R> applyWritten(
        done: LoadJournal,
        t: LoadTable<R>,
        also: (R) -> Boolean = { true },
    ): Int = done.of(t).count { c -> c.after?.let(also) == true }

    /**
     * ids is mutable because loadCovers adds the ids of rows it inserts.
     */
    internal class Pictures(val added: List<Pair<BackupCover, String>>, val ids: MutableMap<Pair<String, String>, Long>)

    /**
     * Full and Export can be previewed and applied; Newer and Damaged are refused.
     */
    sealed interface Read {
        data class Full(val backup: Backup, val images: BackupZip.ImageStream) : Read
        data class Export(val state: SyncState) : Read
        data class Newer(val meta: BackupMeta) : Read
        object Damaged : Read
    }

    /** what apply did: its outcome, and the journal to undo it */
    class Applied(val outcome: LoadOutcome, val done: LoadDone, val journal: LoadJournal)

    companion object {
        /** the largest export text read into memory */
        private const val MAX_EXPORT = 64L * 1024 * 1024

        /**
         * Every one of the five sync kinds switched on.
         */
        internal val ALL = SyncKinds(true, true, true, true, true)

        /**
         * Reads the whole stream, giving up with null once more than MAX_EXPORT bytes are held;
         * exactly MAX_EXPORT is accepted.
         */
        private fun bounded(input: InputStream): ByteArray? {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                if (n < 0) return out.toByteArray()
                out.write(buf, 0, n)
                if (out.size() > MAX_EXPORT) return null
            }
        }

        /**
         * Distinct book keys across progress, read marks, stops, bookmarks and notes.
         */
        private fun recordKeys(s: SyncState): Set<String> = (s.progress.map { it.bookKey } +
            s.readMarks.map { it.bookKey } + s.stops.map { it.bookKey } +
            s.bookmarks.map { it.bookKey } + s.notes.map { it.bookKey }).toSet()

        /**
         * Metadata for an export: format 0, kind HAND, the exporting device and time, empty
         * strings and zero counts.
         */
        private fun exportMeta(s: SyncState) = BackupMeta(0, BackupKind.HAND, s.deviceId, s.deviceName,
            "", "", s.exportedAt, BackupCounts(0, 0, 0, 0, 0))

        private fun exportMeta(text: String): BackupMeta {
            // Parsed loosely: text that is not a JSON object, or a field that is missing or not a
            // primitive, gives the defaults, e.g. "exportedAt": "abc" gives 0.
            val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            fun field(name: String): String? = runCatching { o?.get(name)?.jsonPrimitive?.contentOrNull }.getOrNull()
            return BackupMeta(field("format")?.toIntOrNull() ?: 0, BackupKind.HAND,
                field("deviceId") ?: "", field("deviceName") ?: "",
                "", "", field("exportedAt")?.toLongOrNull() ?: 0L,
                BackupCounts(0, 0, 0, 0, 0))
        }
    }
}
