package galvinix.core.model

/**
 * One file of a scanned library: its path relative to the root ('/' separated), kind,
 * size in bytes (0 or less = unknown), modification time in ms and, for audio, what
 * probing it gave.
 */
data class FileEntry(
    val relPath: String,
    val kind: FileKind,
    val size: Long,
    val mtime: Long = 0,
    val audio: AudioInfo? = null,
)
