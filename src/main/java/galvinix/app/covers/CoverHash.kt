package galvinix.app.covers

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Identifies a cover image by its content: the lowercase hex SHA-256 of the file, the same hash
 *  a backup names and checks its pictures by. */
object CoverHash {

    /** The file's hash; null when it cannot be read. */
    fun of(file: File): String? = try {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sha.update(buf, 0, n)
            }
        }
        sha.digest().joinToString("") { "%02x".format(it) }
    } catch (e: IOException) {
        null
    }
}
