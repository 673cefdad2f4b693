package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * The library state exchanged between devices as one full snapshot. [format] versions the codec.
 */
@Serializable
data class SyncState(
    val format: Int = FORMAT,
    val deviceId: String = "",
    val deviceName: String = "",
    val exportedAt: Long = 0L,
    val progress: List<SyncProgress> = emptyList(),
    val readMarks: List<SyncReadMark> = emptyList(),
    val stops: List<SyncStop> = emptyList(),
    val bookmarks: List<SyncBookmark> = emptyList(),
    val tombstones: List<SyncTombstone> = emptyList(),
    val books: List<SyncBook> = emptyList(),
    val devices: List<SyncDevice> = emptyList(),
    val keyMap: List<SyncKey> = emptyList(),
    // Per-(device, day) listening totals.
    val listening: List<SyncListening> = emptyList(),
    // App-wide settings.
    val settings: List<SyncSetting> = emptyList(),
    val notes: List<SyncNote> = emptyList(),
) {
    /**
     * Canonical view of the snapshot's content: format, device identity, export time, books,
     * devices and key map are reset to their defaults, and every remaining list is sorted by
     * stable keys so the result does not depend on the order the lists were assembled in.
     */
    fun content(): SyncState = SyncState(
        progress = progress.sortedBy { it.bookKey },
        readMarks = readMarks.sortedBy { it.bookKey },
        stops = stops.sortedWith(compareBy({ it.at }, { it.deviceId }, { it.bookKey })),
        bookmarks = bookmarks.sortedBy { it.uid },
        tombstones = tombstones.sortedWith(compareBy({ it.kind }, { it.id })),
        listening = listening.sortedWith(compareBy({ it.deviceId }, { it.day })),
        settings = settings.sortedBy { it.name },
        notes = notes.sortedBy { it.uid },
    )

    /**
     * FORMAT is both the default for [format] and the value content() always writes back. Two
     * snapshots that differ only in format therefore compare equal through content(). Payloads
     * decoded without a format field also take this value, so raising it relabels them as the
     * current format.
     */
    companion object {
        // Current codec format version.
        const val FORMAT = 2
    }
}
