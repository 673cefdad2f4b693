package galvinix.app.backup

import galvinix.app.Galvinix
import galvinix.app.covers.CoverHash
import galvinix.app.share.store.RemoteDao
import galvinix.app.sync.SyncDb
import galvinix.app.sync.SyncEngine
import galvinix.app.sync.SyncTombstone
import galvinix.core.discover.DescriptionText
import kotlinx.coroutines.flow.first
import java.io.File
import java.security.MessageDigest

/**
 * Собирает библиотечный [Backup] из БД, состояния синхронизации, удалённых библиотек и хоста.
 */
class BackupWriter(
    private val db: SyncDb,
    private val engine: SyncEngine,
    private val remote: RemoteDao,
    private val host: BackupHost,
    val clock: () -> Long
) {
    private val dao get() = db.dao

    /**
     * Собирает пакет и карту файлов обложек по их sha. Хэш считает [CoverHash.of] прямо по
     * файлам на диске.
     */
    suspend fun collect(kind: BackupKind): Pair<Backup, Map<String, File>> {
        val now = clock()
        // Tombstones come from the database, not the engine, sorted by kind and then id so the
        // package is the same on every run.
        val synced = engine.state().let { it.copy(tombstones = dao.tombstonesOnce().map { t ->
            SyncTombstone(t.kind, t.id, t.at)
        }.sortedWith(compareBy({ it.kind }, { it.id }))) }

        // В пакет идут только скачанные и выбранные обложки, чей файл удалось хэшировать.
        val allCovers = dao.allCoversOnce()
        val hashes = HashMap<Long, String>()
        val images = sortedMapOf<String, File>()
        for (c in allCovers) {
            if (c.kind != "downloaded" && c.kind != "picked") continue
            val file = File(c.path)
            val sha = CoverHash.of(file) ?: continue
            hashes[c.id] = sha
            // Covers whose files hash the same share one image entry, and the first file seen is
            // kept; the sorted map orders images by sha.
            images.putIfAbsent(sha, file)
        }
        val covers = allCovers
            .filter { it.id in hashes }
            .map { c ->
                BackupCover(c.bookKey, c.kind,
                    hashes.getValue(c.id),
                    if (c.kind == "picked") c.source?.let(::bareName) else c.source,
                    c.imageUrl, c.addedAt)
            }
            .distinctBy { it.bookKey to it.image }
            .sortedWith(compareBy({ it.bookKey }, { it.image }))
        val coverById = allCovers.associateBy { it.id }
        // Выбор обложки ссылается на неё ключом БД; в пакет он уходит через sha её файла.
        val coverChoices = dao.coverChoicesOnce().mapNotNull { d ->
            when (d.kind) {
                "folder" -> d.ref?.let { BackupCoverChoice(d.bookKey, d.kind, it, null) }
                "none" -> BackupCoverChoice(d.bookKey, d.kind, null, null)
                "cover" -> {
                    val c = d.ref?.toLongOrNull()?.let(coverById::get)
                    when {
                        c == null -> null // ссылка не разбирается или обложки уже нет
                        // An embedded cover has no file in the package, so the choice holds only
                        // the flag.
                        c.kind == "embedded" -> BackupCoverChoice(d.bookKey, d.kind, null, null, true)
                        else -> hashes[c.id]?.let { BackupCoverChoice(d.bookKey, d.kind, null, it) }
                    }
                }
                else -> null
            }
        }.sortedWith(CoverChoiceByBook())

        // То же для описаний: выбор ссылается на описание ключом БД, в пакет уходит ключ его текста.
        val allDescriptions = dao.allDescriptionsWithRemovedOnce()
        val descriptions = allDescriptions
            .map { BackupDescription(it.bookKey, it.kind, it.text, it.source, it.language, it.pageUrl, it.addedAt) }
            .sortedWith(compareBy({ it.bookKey }, { it.kind }, { it.text }))
        val descriptionById = allDescriptions.associateBy { it.id }
        val descriptionChoices = dao.descriptionChoicesOnce().mapNotNull { d ->
            when (d.kind) {
                "item" -> d.ref?.toLongOrNull()
                    ?.let(descriptionById::get)?.takeIf { it.kind != "removed" }
                    ?.let { BackupDescriptionChoice(d.bookKey, d.kind, DescriptionText.key(it.text), it.kind) }
                "none", "files" ->
                    BackupDescriptionChoice(d.bookKey, d.kind, null, null)
                else -> null
            }
        }.sortedWith(DescriptionChoiceByBook())

        val picks = dao.confirmationsOnce().sortedWith(ConfirmationByBook())

        // Только свои оценки.
        val stars = dao.ownRatings().first().sortedWith(OwnRatingByBook())
        // Снятые оценки.
        val removedRatings = dao.ratings().first().filter { it.removed }
            .sortedWith(RatingByBook())

        // Имя каждой папки в пакете: отображаемое имя вместе с меткой тома.
        val roots = host.folders()
        val names = LinkedHashMap<Long, String>()
        roots.forEach { names[it.id] = BackupFolderName.of(it.displayName, host.volumeLabel(it)) }

        val books = roots.flatMap { root ->
            dao.booksOfRoot(root.id)
                .map { BackupBook(it.bookKey, it.title, it.authorList, names.getValue(root.id)) }
        }.sortedWith(compareBy({ it.bookKey }, { it.folder }))

        val libraries = remote.libraries().map {
            BackupLibrary(it.library, it.name, it.host, it.port, it.fingerprint)
        }

        // Removed descriptions are left out of the count.
        val counts = BackupCounts(covers.size, descriptions.count { it.kind != "removed" },
            picks.size, stars.size, books.size, synced.notes.size)
        val meta = BackupMeta(Backup.FORMAT, kind, host.deviceId, host.deviceName, host.program,
            Galvinix.VERSION, now, counts)
        val backup = Backup(meta, books, covers, coverChoices, descriptions, descriptionChoices,
            picks, stars, removedRatings, synced,
            roots.map { names.getValue(it.id) }, host.bookQueue(),
            libraries)
        return backup to images
    }

    companion object {
        /**
         * Used only in the signature, as a fixed value in place of the real metadata.
         */
        private val NO_META = BackupMeta(0, BackupKind.HAND, "", "", "", "", 0, BackupCounts(0, 0, 0, 0, 0))

        /**
         * Подпись пакета: SHA-256 от его содержимого без метаданных (с [SyncState.content]-содержимым
         * вместо полного состояния) и от отсортированных имён картинок.
         */
        fun print(backup: Backup, images: Map<String, File>): String {
            // Meta holds the clock time and device data, and the sync state is cut to its content,
            // so two packages with the same library data get the same signature whenever they were
            // made.
            val about = backup.copy(meta = NO_META, synced = backup.synced.content())
            // The sorted image names come after a newline, so only the set of image sha keys
            // counts, never the map order.
            val text = BackupZip.json.encodeToString(Backup.serializer(), about) + "\n" +
                    images.keys.sorted().joinToString(",")
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        /** Имя файла без каталогов, с любым из двух разделителей. */
        private fun bareName(path: String) = path.substringAfterLast('/').substringAfterLast('\\')
    }
}
