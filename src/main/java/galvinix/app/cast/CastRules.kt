package galvinix.app.cast

import galvinix.app.playback.PlayerItem

/**
 * Pure cast policy — no Cast framework, no Android types. Maps file
 * extensions to the MIME types sent to the receiver.
 */
object CastRules {
    private val mimeTypes = mapOf(
        "mp3" to "audio/mpeg",
        "m4b" to "audio/mp4",
        "m4a" to "audio/mp4",
        "mp4" to "audio/mp4",
        "aac" to "audio/aac",
        "flac" to "audio/flac",
        "opus" to "audio/ogg",
        "ogg" to "audio/ogg",
        "oga" to "audio/ogg",
        "wav" to "audio/wav",
    )

    /**
     * Lookup ignores case, so "MP3" and "mp3" both give audio/mpeg. An unknown extension gives
     * null, which canCast treats as unsupported.
     */
    fun mimeType(extension: String): String? = mimeTypes[extension.lowercase()]

    /** Strict all-or-nothing: one unsupported item blocks the whole book,
     *  and an empty book has nothing to cast. */
    fun canCast(items: List<PlayerItem>): Boolean =
        items.isNotEmpty() && items.all { mimeType(it.extension) != null }
}
