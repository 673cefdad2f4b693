package galvinix.core

import galvinix.core.model.FileEntry

/** The files of one book: [location] is its folder ([kind] `"dir"`) or its one file (`"file"`). */
internal data class BookGroup(val location: String, val kind: String, val files: List<FileEntry>)
