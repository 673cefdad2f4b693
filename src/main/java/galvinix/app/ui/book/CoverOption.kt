package galvinix.app.ui.book

import galvinix.app.covers.PendingImage
import galvinix.app.data.BookEntity
import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.CoverEntity
import galvinix.app.data.CoverResolver
import galvinix.app.data.FolderImage

/** One possible cover for a book: a file in the book folder, a stored cover
 *  row, a pending image, or "no cover". Identified for persistence by a
 *  kind + ref pair (see [CoverChoiceEntity]). */
sealed class CoverOption {
    abstract val choice: Pair<String, String?>
    abstract val uri: String?

    data class Folder(val image: FolderImage) : CoverOption() {
        override val choice get() = "folder" to image.relPath
        override val uri get() = image.uri
    }

    /** A cover row already owned by the book ("embedded"/"downloaded"/"picked"). */
    data class Stored(val cover: CoverEntity) : CoverOption() {
        /**
         * The ref is the id as text; selected() matches it with the same toString().
         */
        override val choice get() = "cover" to cover.id.toString()
        override val uri get() = CoverResolver.fileUri(cover.path)
    }

    /**
     * A pending image has no persistent ref, so its choice is the same "none" pair as None, and
     * selected() restores it as None.
     */
    data class Pending(val image: PendingImage) : CoverOption() {
        override val choice get() = "none" to null
        override val uri: String? get() = null
    }

    data object None : CoverOption() {
        override val choice get() = "none" to null
        override val uri: String? get() = null
    }

    companion object {
        /** Gallery order: folder images, embedded, picked, downloaded, then
         *  pending images, then None. */
        fun options(
            book: BookEntity,
            covers: List<CoverEntity>,
            pending: List<PendingImage> = emptyList(),
        ): List<CoverOption> = buildList {
            book.folderImages.forEach { add(Folder(it)) }
            // Covers whose kind is none of these three are left out of the gallery.
            covers.filter { it.kind == "embedded" }.forEach { add(Stored(it)) }
            covers.filter { it.kind == "picked" }.forEach { add(Stored(it)) }
            covers.filter { it.kind == "downloaded" }.forEach { add(Stored(it)) }
            pending.forEach { add(Pending(it)) }
            // None is always last, so the list is never empty and selected()'s first() fallback
            // cannot throw on it.
            add(None)
        }

        /** The saved choice, falling back to the first option (folder
         *  covers first, then embedded). */
        fun selected(options: List<CoverOption>, choice: CoverChoiceEntity?): CoverOption =
            when (choice?.kind) {
                "none" -> None
                "folder" -> options.firstOrNull { it is Folder && it.image.relPath == choice.ref }
                "cover" -> options.firstOrNull { it is Stored && it.cover.id.toString() == choice.ref }
                else -> null
            } ?: options.first()
    }
}
