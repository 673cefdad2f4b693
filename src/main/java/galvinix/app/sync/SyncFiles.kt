package galvinix.app.sync

/** The name rule for sync files. It lives in ONE place. */
object SyncFiles {
    private const val PREFIX = "galvinix-sync"
    fun nameFor(deviceId: String) = "$PREFIX-$deviceId.json"
    /**
     * Case-insensitive, so every nameFor result passes, e.g. galvinix-sync-A1.json.
     */
    fun isSyncFile(name: String): Boolean = name.lowercase().run { startsWith(PREFIX) && endsWith(".json") }
}
