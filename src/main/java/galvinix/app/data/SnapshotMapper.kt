/*
 * Turns a scan snapshot and its detection result into book rows, each with its ordered audio
 * files. books walks the detections in order and maps each one through map, which builds the file
 * rows with running start offsets and gathers folder images; bookEntity then fills in title and
 * metadata. Detections that share a book key collapse into the first one, and the later locations
 * are added to its notes. All URIs come from the caller's uriOf.
 */
package galvinix.app.data

import galvinix.core.Detection
import galvinix.core.DetectionResult
import galvinix.core.DetectionStatus
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot

/**
 * Maps a [Snapshot] + [DetectionResult] into books. The URI for each relative
 * path is supplied by [books]' `uriOf`.
 */
object SnapshotMapper {

    fun books(
        snapshot: Snapshot,
        result: DetectionResult,
        rootId: Long,
        uriOf: (String) -> String,
        now: Long = System.currentTimeMillis(),
    ): List<BookWithFiles> {
        // Lookup by relative path; detection paths that are missing from the snapshot are dropped
        // in map.
        val byPath = snapshot.files.associateBy { it.relPath }
        // Insertion-ordered, so books come out in the order of their first detection.
        val seen = LinkedHashMap<String, BookWithFiles>()
        // Duplicate collapse: if two detections resolve to the same book_key,
        // keep the first and fold the other's location in as a note.
        val duplicateNotes = LinkedHashMap<String, MutableList<String>>()
        // Detections confirmed against their discovery entry are promoted to HIGH.
        val verified = result.discovery?.byId() ?: emptyMap()
        result.detections.forEachIndexed { i, d ->
            val reported = result.report.results.getOrNull(i)
            val promote = Identification.verified(d, verified[reported?.id])
            // A null from map skips the detection; otherwise a verified detection's confidence is
            // overwritten with HIGH.
            val bwf = map(d, snapshot, byPath, rootId, uriOf, now)
                ?.let { if (promote) it.copy(book = it.book.copy(confidence = "HIGH")) else it }
                ?: return@forEachIndexed
            val key = bwf.book.bookKey
            // Later detections with the same key add only their location; their files and metadata
            // are discarded.
            if (key in seen) duplicateNotes.getOrPut(key) { mutableListOf() }.add(d.location)
            else seen[key] = bwf
        }
        duplicateNotes.forEach { (key, locations) ->
            val kept = seen.getValue(key)
            val msg = "Duplicate copy of the same files at: ${locations.joinToString(", ")}"
            // Blank existing notes are dropped, so a book with no notes gets just the message.
            seen[key] = kept.copy(
                book = kept.book.copy(
                    notes = listOf(kept.book.notes, msg)
                        .filter { it.isNotBlank() }.joinToString("\n"),
                ),
            )
        }
        return seen.values.toList()
    }

    private fun map(
        d: Detection,
        snapshot: Snapshot,
        byPath: Map<String, FileEntry>,
        rootId: Long,
        uriOf: (String) -> String,
        now: Long,
    ): BookWithFiles? {
        val fileEntries = d.files.mapNotNull { byPath[it] }
        if (fileEntries.isEmpty()) return null
        val bookKey = BookKey.of(fileEntries)
        // Folder quick-pick covers: image files directly in the book's folder.
        val folder = if (d.locationKind == "dir") d.location
            else d.location.substringBeforeLast('/', "")
        // For a file location the folder is its parent, e.g. "A/b.m4b" gives "A". Only images
        // whose parent is exactly that folder qualify, not those in subfolders; a top-level file
        // gives "" and matches images at the root.
        val folderImages = snapshot.files
            .filter {
                it.kind == FileKind.IMAGE && it.relPath.substringBeforeLast('/', "") == folder
            }
        val images = folderImages.map { FolderImage(it.relPath, uriOf(it.relPath)) }
        val coverRel = images.firstOrNull()?.relPath
        val hasEmbeddedCover = fileEntries.any { it.audio?.hasCover == true }
        // Each file starts at the sum of the earlier durations, e.g. files of 60 s and 90 s start
        // at 0 and 60. A file without audio info adds 0.
        var offset = 0.0
        val files = fileEntries.mapIndexed { i, fe ->
            AudioFileEntity.from(
                bookKey = bookKey,
                relPath = fe.relPath,
                uri = uriOf(fe.relPath),
                order = i,
                size = fe.size,
                mtime = fe.mtime,
                info = fe.audio,
                startOffsetSec = offset,
            ).also { offset += fe.audio?.durationSec ?: 0.0 }
        }
        // A positive detection duration wins; otherwise the summed total is used (150 in that
        // example).
        val total = if (d.durationSec > 0) d.durationSec else offset
        return BookWithFiles(
            book = bookEntity(
                d, bookKey, rootId, total, files.size,
                coverRel, coverRel?.let(uriOf), hasEmbeddedCover, now, images,
            ),
            files = files,
        )
    }

    private fun bookEntity(
        d: Detection,
        bookKey: String,
        rootId: Long,
        totalDurationSec: Double,
        fileCount: Int,
        coverRel: String?,
        coverUri: String?,
        hasEmbeddedCover: Boolean,
        now: Long,
        images: List<FolderImage> = emptyList(),
    ): BookEntity {
        // Identity fields come from the book only when the detection is IDENTIFIED and the book
        // has a title. Otherwise the title falls back to the location name, and authors, series
        // and subtitle stay empty.
        val meta = if (d.status == DetectionStatus.IDENTIFIED) d.book?.takeIf { it.title != null } else null
        // Narrators, year, description and language are taken even when unidentified.
        val b = d.book
        // hasCover is true for either a folder image or any embedded cover.
        return BookEntity(
            bookKey = bookKey,
            rootId = rootId,
            location = d.location,
            locationKind = d.locationKind,
            title = meta?.title ?: displayName(d.location, d.locationKind),
            subtitle = meta?.subtitle,
            authors = BookEntity.join(meta?.authors ?: emptyList()),
            narrators = BookEntity.join(b?.narrators ?: emptyList()),
            series = meta?.series,
            sequence = meta?.sequence,
            year = b?.year,
            description = b?.description,
            fileDescription = b?.description,
            language = b?.language,
            identified = meta != null,
            confidence = d.confidence.name,
            form = d.form,
            durationSec = totalDurationSec,
            fileCount = fileCount,
            hasCover = coverRel != null || hasEmbeddedCover,
            coverRelPath = coverRel,
            coverUri = coverUri,
            notes = d.notes.joinToString("\n"),
            candidatesJson = BookEntity.encodeCandidates(d.candidates),
            addedAt = now,
            imagesJson = BookEntity.encodeImages(images),
            lastSeenAt = now,
        )
    }

    /** Book display name from a detection location. */
    fun displayName(location: String, locationKind: String): String {
        val base = location.substringAfterLast('/')
        // File "Dir/Part 1.mp3" gives "Part 1", and a name with no dot stays whole. A directory
        // keeps its last path segment.
        return if (locationKind == "file") base.substringBeforeLast('.', base) else base
    }
}
