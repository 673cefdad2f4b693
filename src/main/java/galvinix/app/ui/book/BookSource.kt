package galvinix.app.ui.book

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity

/**
 * Where a book lives and what it's made of, from persisted entities only.
 * [location] is the book's path (folder, or the book's single file), prefixed
 * with the root path when known; [files] are file names relative to it, in
 * playback order.
 */
data class BookSource(
    val location: String,
    val singleFile: Boolean,
    val files: List<String>,
    val hasLocation: Boolean = true,
) {
    companion object {
        /**
         * Source without a local path: only the file names, in playback order,
         * are known and shown.
         */
        fun ofShared(files: List<AudioFileEntity>): BookSource =
            BookSource(
                location = "",
                singleFile = false,
                files = files.sortedBy { it.order }.map { it.relPath.substringAfterLast('/') },
                hasLocation = false,
            )

        /**
         * @param rootPath device root path when known; book.location is relative
         * to the root.
         */
        fun of(
            book: BookEntity,
            files: List<AudioFileEntity>,
            rootPath: String? = null,
        ): BookSource {
            // All trailing slashes are trimmed from the root, so "/books/" and "Dune" give
            // "/books/Dune".
            val location = if (rootPath == null) book.location else "${rootPath.trimEnd('/')}/${book.location}"
            val isFile = book.locationKind == "file"
            // For a single-file book the location is the file itself, so no file names are listed.
            if (isFile) return BookSource(location, singleFile = true, files = emptyList())
            // Files store paths relative to the root; strip the book's folder prefix.
            val prefix = book.location.trimEnd('/') + "/"
            val names = files
                .sortedBy { it.order }
                .map { it.relPath.removePrefix(prefix) }
            return BookSource(location, singleFile = false, files = names)
        }
    }
}
