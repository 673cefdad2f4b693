package galvinix.app.backup

/** A file as a host reports it — nothing of its bytes. */
data class BackupFile(val name: String, val size: Long)
