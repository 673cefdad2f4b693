package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A description (book-information text) for a book — where it came from + the cached text. */
@Entity(tableName = "descriptions", indices = [Index("bookKey")])
data class DescriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    /** one of [DOWNLOADED], [CUSTOM], [REMOVED]. */
    val kind: String,
    /** The description text itself. */
    val text: String,
    /** where a downloaded description came from. */
    val source: String?,
    /** language the description was downloaded in. */
    val language: String?,
    /** page link the description was downloaded from. */
    val pageUrl: String?,
    val addedAt: Long
) {
    /**
     * Persisted verbatim in the kind column, so changing a value strands stored rows. Every kind,
     * REMOVED included, must still carry non-null text.
     */
    companion object {
        const val DOWNLOADED = "downloaded"
        const val CUSTOM = "custom"
        const val REMOVED = "removed"
    }
}
