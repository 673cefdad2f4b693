package galvinix.app.sync

import java.io.File
import java.io.IOException

// Sync store backed by the files of a single folder.
class DirectoryStore(private val dir: File) : SyncStore {
    /**
     * A null listing, from a missing folder or an I/O error, becomes an IOException rather than an
     * empty list.
     */
    override fun list(): List<String> =
        dir.list()?.toList() ?: throw IOException("cannot list $dir")
    /**
     * Returns null both for a missing name and for a directory.
     */
    override fun read(name: String): String? =
        File(dir, name).let { if (it.isFile) it.readText() else null }
    override fun write(name: String, text: String) {
        // Write to a temporary file first, falling back to a direct write if the rename fails.
        val tmp = File(dir, ".$name.part")
        tmp.writeText(text)
        if (!tmp.renameTo(File(dir, name))) {
            File(dir, name).writeText(text)
            tmp.delete()
        }
    }
}
