package galvinix.app.covers

import java.io.File

/**
 * The image files of stored covers, in one folder [dir]. A file is named by its book key and a
 * tag, with the extension of its MIME type; [write] writes exactly to [fileFor].
 */
class CoverStore(private val dir: File) {

    /** Where the image of [bookKey] under [tag] and of MIME [type] is kept. */
    fun fileFor(bookKey: String, tag: String, type: String?): File =
        File(dir, "$bookKey-$tag.${extension(type)}")

    /** Writes [bytes] to [fileFor], replacing what was there, and returns the file. */
    fun write(bookKey: String, tag: String, bytes: ByteArray, type: String?): File {
        val file = fileFor(bookKey, tag, type)
        dir.mkdirs()
        file.writeBytes(bytes)
        return file
    }

    /** Deletes the image at [path]; nothing when it is not there. */
    fun delete(path: String) {
        File(path).delete()
    }

    private fun extension(type: String?): String = when (type?.substringBefore(';')?.trim()?.lowercase()) {
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "jpg"
    }
}
