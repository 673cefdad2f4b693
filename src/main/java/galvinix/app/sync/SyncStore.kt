package galvinix.app.sync

/**
 * Read/write/list of small text files in a shared sync folder.
 */
interface SyncStore {
    /** The file's text, or null when it is missing or unreadable. */
    fun read(name: String): String?

    /** Overwrites or creates [name] with [text]. */
    fun write(name: String, text: String)

    /** Every file name in the sync folder. */
    fun list(): List<String>
}
