package galvinix.app.backup

import kotlinx.serialization.Serializable

/** What made a backup: the user's hand, the schedule, or a load about to happen. */
@Serializable
enum class BackupKind { HAND, SCHEDULED, BEFORE_LOAD }
