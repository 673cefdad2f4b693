package galvinix.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A cover for a book — where it came from + where its image file lives. */
@Entity(tableName = "covers", indices = [Index("bookKey")])
data class CoverEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookKey: String,
    /** one of [EMBEDDED], [DOWNLOADED], [PICKED]. */
    val kind: String,
    /** path of the cached image file. */
    val path: String,
    /** where a downloaded cover came from. */
    val source: String?,
    /** image URL the downloaded cover came from. */
    val imageUrl: String?,
    val addedAt: Long
) {
    /**
     * Stored as-is in the kind column and matched by string in CoverResolver, so changing a value
     * leaves existing rows matching no kind.
     */
    companion object {
        const val EMBEDDED = "embedded"
        const val DOWNLOADED = "downloaded"
        const val PICKED = "picked"
    }
}
