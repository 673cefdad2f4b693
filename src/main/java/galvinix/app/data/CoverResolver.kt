package galvinix.app.data

import java.io.File

/** Resolves the book's displayed cover URI from the user's persisted choice, falling back through
 *  the default ladder. */
object CoverResolver {

    /** Explicit selection wins if it still exists ("none" hides the cover); otherwise the first image
     *  in the book folder; then an embedded cover; then a picked cover; then a downloaded cover;
     *  then none. */
    fun resolve(book: BookEntity, covers: List<CoverEntity>, choice: CoverChoiceEntity?): String? {
        // A null choice, or a "cover" or "folder" ref that no longer matches anything, falls
        // through to the defaults below.
        when (choice?.kind) {
            "none" -> return null
            "cover" -> choice.ref
                ?.let { ref -> covers.firstOrNull { it.id.toString() == ref } }
                ?.let { return fileUri(it.path) }
            "folder" -> book.folderImages.firstOrNull { it.relPath == choice.ref }
                ?.let { return it.uri }
        }
        // These checks run in priority order; within one kind, the first matching row in list
        // order wins.
        book.folderImages.firstOrNull()?.uri?.let { return it }
        covers.firstOrNull { it.kind == CoverEntity.EMBEDDED }?.let { return fileUri(it.path) }
        covers.firstOrNull { it.kind == CoverEntity.PICKED }?.let { return fileUri(it.path) }
        covers.firstOrNull { it.kind == CoverEntity.DOWNLOADED }?.let { return fileUri(it.path) }
        return null
    }

    fun fileUri(path: String): String = File(path).toURI().toString()
}
