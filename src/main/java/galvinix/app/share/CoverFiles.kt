package galvinix.app.share

import galvinix.app.library.LibraryId
import java.io.File
import java.security.MessageDigest

/** The covers of followed libraries on disk: one folder per library under [root], one file per book. */
class CoverFiles(private val root: File) {
    fun file(library: LibraryId, key: String): File = File(folder(library), name(key))

    fun uri(file: File): String = file.toPath().toUri().toString()

    fun delete(library: LibraryId) {
        folder(library).deleteRecursively()
    }

    private fun folder(library: LibraryId) = File(root, name(library.value))

    // Ids and keys come from the sharer, so they never become a path as they are.
    private fun name(text: String) = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
