package galvinix.core.model

/** The files of a library root (or of one book) as the detector sees them. */
data class Snapshot(val files: List<FileEntry>)
