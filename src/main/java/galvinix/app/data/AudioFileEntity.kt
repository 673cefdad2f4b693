package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import galvinix.core.model.AudioInfo
import galvinix.core.model.Chapter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Одна запись = один аудиофайл книги + КЕШ его технических данных.
 *
 * Ключ — (bookKey, relPath).
 * [startOffsetSec] — старт файла в составной шкале книги.
 * Главы хранятся JSON-массивом, теги — JSON-объектом.
 */
@Entity(
    tableName = "audio_files",
    primaryKeys = ["bookKey", "relPath"],
    indices = [Index("bookKey")],
)
/**
 * Unknown duration is stored as 0.0 and turned back into null by toAudioInfo, so a duration of 0
 * or less never reaches AudioInfo.
 */
data class AudioFileEntity(
    val bookKey: String,
    val relPath: String,        // путь относительно корня книги, "sub/01.mp3" (или plain filename)
    val uri: String,            // строковый URI файла
    val order: Int,
    val size: Long,
    val durationSec: Double,    // 0.0 = неизвестно
    val startOffsetSec: Double, // старт в составной шкале книги
    val chaptersJson: String,   // JSON List<Chapter>, "[]" если нет
    val title: String?,         // тег title, если он не пустой
    val mtime: Long = 0,
    val tagsJson: String = "{}",
    val hasCover: Boolean = false,
    val codec: String? = null,
    val bitrate: Int? = null,
) {
    /**
     * Without a '/' the whole relPath is returned as the file name.
     */
    val fileName: String get() = relPath.substringAfterLast('/')
    /**
     * Decoded again on every access, with no caching, so read it once when used in a loop.
     */
    val chapters: List<Chapter> get() = decodeChapters(chaptersJson)
    /**
     * Malformed tagsJson yields an empty map instead of throwing, and is re-parsed on every
     * access.
     */
    val tags: Map<String, String> get() =
        runCatching { json.decodeFromString(TAGS, tagsJson) }.getOrDefault(emptyMap())

    /** AudioInfo в шкале ФАЙЛА. */
    fun toAudioInfo(): AudioInfo = AudioInfo(
        durationSec = durationSec.takeIf { it > 0 },
        bitrate = bitrate,
        codec = codec,
        tags = tags,
        chapters = chapters,
        hasCover = hasCover,
    )

    companion object {
        // One serializer for both encodeTags and the tags getter keeps the written and read
        // formats the same.
        private val TAGS: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
        fun encodeChapters(c: List<Chapter>): String = json.encodeToString(ListSerializer(Chapter.serializer()), c)
        // Broken JSON gives an empty list, the same result as "[]".
        fun decodeChapters(s: String): List<Chapter> =
            runCatching { json.decodeFromString(ListSerializer(Chapter.serializer()), s) }.getOrDefault(emptyList())
        fun encodeTags(t: Map<String, String>): String = json.encodeToString(TAGS, t)

        /** Собрать запись из прочитанных [info] + уже посчитанного [startOffsetSec]. */
        fun from(
            bookKey: String,
            relPath: String,
            uri: String,
            order: Int,
            size: Long,
            mtime: Long,
            info: AudioInfo?,
            startOffsetSec: Double,
        ) = AudioFileEntity(
            bookKey = bookKey,
            relPath = relPath,
            uri = uri,
            order = order,
            size = size,
            durationSec = info?.durationSec ?: 0.0,
            startOffsetSec = startOffsetSec,
            chaptersJson = encodeChapters(info?.chapters ?: emptyList()),
            // Пустой тег title → null.
            title = info?.tags?.get("title")?.takeIf { it.isNotBlank() },
            mtime = mtime,
            tagsJson = encodeTags(info?.tags ?: emptyMap()),
            hasCover = info?.hasCover ?: false,
            codec = info?.codec,
            bitrate = info?.bitrate,
        )
    }
}
