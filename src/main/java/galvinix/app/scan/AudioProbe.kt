package galvinix.app.scan

import galvinix.core.model.AudioInfo
import galvinix.core.model.FileKind
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Reads what a scan needs from one file of a library folder, with jaudiotagger: the file's kind
 * by its extension, an audio file's duration, bitrate, codec, tags (by lower-case field name)
 * and whether a cover picture is embedded, and that picture.
 */
object AudioProbe {

    private val AUDIO = setOf("mp3", "m4a", "m4b", "aac", "flac", "ogg", "opus", "wma", "wav")
    private val IMAGE = setOf("jpg", "jpeg", "png", "webp", "gif")

    /** jaudiotagger logs every file it reads, even as SEVERE; failures come back as null instead.
     *  Kept here so the level holds. */
    private val log: Logger = Logger.getLogger("org.jaudiotagger").apply { level = Level.OFF }

    fun kind(name: String): FileKind = when (name.substringAfterLast('.', "").lowercase()) {
        in AUDIO -> FileKind.AUDIO
        in IMAGE -> FileKind.IMAGE
        else -> FileKind.OTHER
    }

    /** What the audio [file] holds; null when it cannot be read. */
    fun of(file: File): AudioInfo? = runCatching {
        val audio = AudioFileIO.read(file)
        val header = audio.audioHeader
        val tag = audio.tag
        val tags = tag?.let { t ->
            FieldKey.entries.mapNotNull { key ->
                runCatching { t.getFirst(key) }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { key.name.lowercase() to it }
            }.toMap()
        }.orEmpty()
        AudioInfo(
            // To the millisecond, as players count.
            durationSec = (Math.round(header.preciseTrackLength * 1000) / 1000.0).takeIf { it > 0 },
            bitrate = header.bitRateAsNumber.toInt().takeIf { it > 0 },
            codec = header.encodingType?.takeIf { it.isNotBlank() },
            tags = tags,
            hasCover = runCatching { tag?.firstArtwork != null }.getOrDefault(false),
        )
    }.getOrNull()

    /** The cover picture embedded in [file] and its MIME type; null when there is none. */
    fun cover(file: File): Pair<ByteArray, String?>? = runCatching {
        AudioFileIO.read(file).tag?.firstArtwork?.let { it.binaryData to it.mimeType }
    }.getOrNull()?.takeIf { it.first.isNotEmpty() }
}
