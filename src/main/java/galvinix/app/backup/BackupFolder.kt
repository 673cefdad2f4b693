package galvinix.app.backup

import java.io.InputStream
import java.io.OutputStream

/**
 * The user folder a backup lives in.
 */
interface BackupFolder {

    /** The user-facing name of the place. */
    val label: String

    /**
     * Only the names and sizes the host reports; reading a file's bytes takes [open].
     */
    fun list(): List<BackupFile>

    fun open(name: String): InputStream

    /** Hands [body] a stream into the file [name]. */
    fun write(name: String, body: (OutputStream) -> Unit)

    fun delete(name: String): Boolean
}
