package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * One library entry in a backup: its id, name, server host and port, and
 * certificate fingerprint.
 */
@Serializable
data class BackupLibrary(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val fingerprint: String,
)
