package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * The last backup attempt, as the host stores it through [BackupHost.setLast].
 *
 * [ok] false is a failed attempt at [at]; [noFolder] marks a scheduled run that found no folder.
 * A saved backup also keeps its [counts], file [name] and [size] in bytes.
 */
@Serializable
data class BackupStatus(
    val at: Long,
    val ok: Boolean,
    val counts: BackupCounts? = null,
    val name: String? = null,
    val size: Long = 0,
    val noFolder: Boolean = false,
)
