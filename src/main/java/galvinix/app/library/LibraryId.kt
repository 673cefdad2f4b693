package galvinix.app.library

/**
 * Stable identity of a library. The empty value is reserved for the local library.
 */
@JvmInline value class LibraryId(val value: String) {
    /**
     * Any id wrapping the same string as LOCAL is treated as local.
     */
    val isLocal get() = value.isEmpty()
    companion object { val LOCAL = LibraryId("") }
}
