package galvinix.app.backup

import kotlinx.serialization.Serializable

/** The backup's serialized manifest. */
@Serializable
data class BackupMeta(
    val format: Int,
    val kind: BackupKind,
    val deviceId: String,
    val deviceName: String,
    val program: String,
    val appVersion: String,
    val createdAt: Long,
    val counts: BackupCounts,
)
