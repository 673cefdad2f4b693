/*
 * Holds one complete backup as a single kotlinx.serialization object: book records, covers and
 * descriptions with their chosen entries, picks, own and removed ratings, sync state, shelf
 * folders, the book queue and libraries, alongside metadata.
 */
package galvinix.app.backup

import galvinix.app.data.ConfirmationEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.RatingEntity
import galvinix.app.sync.SyncState
import kotlinx.serialization.Serializable

/**
 * The whole backup.
 */
@Serializable
data class Backup(
    val meta: BackupMeta,
    val books: List<BackupBook>,
    val covers: List<BackupCover>,
    val coverChoices: List<BackupCoverChoice>,
    val descriptions: List<BackupDescription>,
    val descriptionChoices: List<BackupDescriptionChoice>,
    val picks: List<ConfirmationEntity>,
    /** Your own stars. */
    val stars: List<OwnRatingEntity>,
    val removedRatings: List<RatingEntity>,
    val synced: SyncState,
    /** The folders the shelf reads. */
    val folders: List<String>,
    val bookQueue: List<String>,
    val libraries: List<BackupLibrary>,
) {
    /**
     * Members of the companion object belong to the class rather than to each instance, so they
     * are not written into the serialized backup.
     */
    companion object {
        /**
         * A compile-time constant for the backup format number.
         */
        const val FORMAT = 1
    }
}
