package galvinix.app.backup

import galvinix.app.data.AudioFileEntity

/** A book's audio files as one row of [LoadTables.files], sorted by path. */
data class BookFiles(
    val key: String,
    val files: List<AudioFileEntity>,
)
