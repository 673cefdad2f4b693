package galvinix.app.scan

import galvinix.app.covers.CoverStore
import galvinix.app.covers.ImageSniff
import galvinix.app.data.CoverEntity
import galvinix.app.data.Identification
import galvinix.app.data.LibraryRepository
import galvinix.app.data.SnapshotMapper
import galvinix.app.ui.book.RootPath
import galvinix.app.ui.library.ScanStatus
import galvinix.core.Capability
import galvinix.core.DetectionService
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.DiscoveryFile
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Scans library folders into books, one scan at a time: walks the folder, probes its audio files
 * with [AudioProbe] (a file of the size and time [LibraryRepository.knownFiles] holds keeps what
 * was read before), takes its images as folder images, detects the books with the service
 * [service] builds from the folder's confirmations and previous discovery, maps them with
 * [SnapshotMapper.books], stores them with [LibraryRepository.upsertScan] and keeps the discovery
 * in [discoveries]. An embedded picture a book has no cover row for is stored in [covers].
 * [status] is the scan's progress, null when none is queued or running.
 */
class FolderScan(
    private val repo: LibraryRepository,
    private val discoveries: DiscoveryStore,
    private val covers: CoverStore,
    private val service: (ConfirmedFile, DiscoveryFile?) -> DetectionService,
) {
    private val lock = Mutex()
    private var queued = 0
    private val _status = MutableStateFlow<ScanStatus?>(null)

    val status: StateFlow<ScanStatus?> = _status.asStateFlow()

    /** Registers [folder], a `file://` tree URI or a path, and gives its root id. */
    suspend fun add(folder: String): Long {
        val uri = if (folder.startsWith("file://")) folder else File(folder).absoluteFile.toPath().toUri().toString()
        val path = RootPath.of(uri, folder)
        return repo.addRoot(uri, File(path).name.ifEmpty { path })
    }

    /** Forgets the folder [rootId]: its books, their embedded and downloaded cover files, its discovery. */
    suspend fun remove(rootId: Long) {
        repo.removeRoot(rootId).forEach { covers.delete(it.path) }
        discoveries.delete(rootId)
    }

    /** Scans the folder [rootId]; gives the keys of its books, or null when the folder is not registered or not there. */
    suspend fun scan(rootId: Long): List<String>? {
        synchronized(this) { queued++ }
        _status.compareAndSet(null, ScanStatus(running = false, done = 0, total = 0, detecting = false))
        return try {
            lock.withLock { withContext(Dispatchers.IO) { run(rootId) } }
        } finally {
            synchronized(this) { if (--queued == 0) _status.value = null }
        }
    }

    /** True while a scan waits or runs. */
    val busy: Boolean get() = synchronized(this) { queued > 0 }

    private suspend fun run(rootId: Long): List<String>? {
        val root = repo.root(rootId) ?: return null
        val dir = File(RootPath.of(root.treeUri, root.displayName)).takeIf { it.isDirectory } ?: return null
        val found = dir.walkTopDown().onEnter { !it.name.startsWith('.') || it == dir }
            .filter { it.isFile && !it.name.startsWith('.') }
            .map { it.relativeTo(dir).invariantSeparatorsPath to it }
            .sortedBy { it.first }.toList()
        val known = repo.knownFiles(rootId).associateBy { it.relPath }
        val audio = found.count { AudioProbe.kind(it.first) == FileKind.AUDIO }
        var done = 0
        val entries = found.map { (rel, file) ->
            val kind = AudioProbe.kind(rel)
            val size = file.length()
            val mtime = file.lastModified()
            val info = if (kind != FileKind.AUDIO) null else {
                _status.value = ScanStatus(running = true, done = done++, total = audio, detecting = false)
                known[rel]?.takeIf { it.size == size && it.mtime == mtime }?.toAudioInfo() ?: AudioProbe.of(file)
            }
            FileEntry(rel, kind, size, mtime, info)
        }
        val snapshot = Snapshot(entries)
        val locations = repo.booksOfRoot(rootId).associate { it.bookKey to it.location }
        val detector = service(Identification.confirmedFile(repo.confirmationsOnce(), locations), discoveries.load(rootId))
        val online = detector.capability != Capability.OFFLINE
        _status.value = ScanStatus(running = true, done = audio, total = audio, detecting = true, online = online)
        val result = detector.detect(snapshot)
        val books = SnapshotMapper.books(snapshot, result, rootId, { File(dir, it).toURI().toString() })
        repo.upsertScan(rootId, books)
        result.discovery?.let { discoveries.update(rootId, it) }
        books.forEach { embedded(dir, it.book.bookKey, it.orderedFiles.firstOrNull { f -> f.hasCover }?.relPath) }
        return books.map { it.book.bookKey }
    }

    /** Stores the picture embedded in the book's file [rel] as its embedded cover, once. */
    private suspend fun embedded(dir: File, bookKey: String, rel: String?) {
        if (rel == null || repo.coversOnce(bookKey).any { it.kind == CoverEntity.EMBEDDED }) return
        val (bytes, type) = AudioProbe.cover(File(dir, rel)) ?: return
        val file = covers.write(bookKey, CoverEntity.EMBEDDED, bytes, ImageSniff.type(bytes) ?: type)
        repo.addCover(CoverEntity(bookKey = bookKey, kind = CoverEntity.EMBEDDED, path = file.path, source = null, imageUrl = null, addedAt = System.currentTimeMillis()))
    }
}
