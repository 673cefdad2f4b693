package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * One deletion record: `kind` names the kind of record deleted, `id` the deleted
 * record's id, `at` the unix-ms moment it was deleted.
 */
@Serializable
data class SyncTombstone(val kind: String, val id: String, val at: Long) {
    /**
     * Only READ, STOP, BOOKMARK and NOTE are in SYNCED_KINDS; the other kinds here are never
     * synced as tombstones.
     */
    companion object {
        const val READ = "read"
        const val STOP = "stop"
        const val BOOKMARK = "bookmark"
        const val NOTE = "note"
        const val PICK = "pick"
        const val STAR = "star"
        const val DESCRIPTION = "description"
        const val COVER = "cover"

        /** The record kinds synced as tombstones. */
        val SYNCED_KINDS = setOf(READ, STOP, BOOKMARK, NOTE)
    }
}
