package galvinix.app

import galvinix.app.cast.MediaSource
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/** A file of this computer as a [MediaSource]; a missing file fails as an engine's open would. */
class FileMedia(private val file: File) : MediaSource {
    override val length: Long get() = if (file.isFile) file.length() else throw FileNotFoundException("$file")
    override fun open(offset: Long): InputStream = file.inputStream().also { it.skipNBytes(offset) }
}
