package galvinix.core.model

/**
 * What probing one audio file gave, in the file's own timescale: duration (null when
 * unknown), bitrate, codec, tags by lower-case name, embedded chapters and whether a
 * cover picture is embedded.
 */
data class AudioInfo(
    val durationSec: Double? = null,
    val bitrate: Int? = null,
    val codec: String? = null,
    val tags: Map<String, String> = emptyMap(),
    val chapters: List<Chapter> = emptyList(),
    val hasCover: Boolean = false,
)
