/*
 * Gives the backup code a local directory in which to list, read, write and delete files, with
 * each name resolved directly under that directory.
 */
package galvinix.app

import galvinix.app.backup.BackupFile
import galvinix.app.backup.BackupFolder
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** A [BackupFolder] over a directory of this computer. */
class DirectoryBackupFolder(private val dir: File) : BackupFolder {
    override val label: String get() = dir.path

    /**
     * Only regular files are listed, with their sizes; listFiles gives null when the directory
     * can't be read, so that becomes an IOException rather than an empty list.
     */
    override fun list(): List<BackupFile> =
        dir.listFiles()?.filter { it.isFile }?.map { BackupFile(it.name, it.length()) } ?: throw IOException("cannot list $dir")

    override fun open(name: String): InputStream = File(dir, name).inputStream()

    /** Writes the file through [body] and closes it. */
    override fun write(name: String, body: (OutputStream) -> Unit) = File(dir, name).outputStream().buffered().use(body)

    /**
     * Gives false instead of throwing when the file is absent or can't be deleted.
     */
    override fun delete(name: String): Boolean = File(dir, name).delete()
}
