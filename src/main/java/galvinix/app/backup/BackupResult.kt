package galvinix.app.backup

/**
 * Four fixed outcomes; only Saved carries the written name, size and counts.
 */
sealed interface BackupResult {
    /** A backup was written as [name], [size] bytes long. */
    data class Saved(val name: String, val size: Long, val counts: BackupCounts) : BackupResult
    object Skipped : BackupResult
    object NoFolder : BackupResult
    object Failed : BackupResult
}
