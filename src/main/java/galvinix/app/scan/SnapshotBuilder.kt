package galvinix.app.scan

import galvinix.app.data.BookWithFiles
import galvinix.app.data.SnapshotMapper
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot

/**
 * The [Snapshot] of one stored book, rebuilt from its rows so it can be detected again: its audio
 * files in play order, with what probing them gave, then its folder images. The reverse of
 * [SnapshotMapper], so the detection maps back onto the same book key.
 */
object SnapshotBuilder {

    fun of(book: BookWithFiles): Snapshot = Snapshot(
        book.orderedFiles.map { FileEntry(it.relPath, FileKind.AUDIO, it.size, it.mtime, it.toAudioInfo()) } +
            book.book.folderImages.map { FileEntry(it.relPath, FileKind.IMAGE, 0) },
    )
}
