package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Which picture a book shows: an in-folder image ([FOLDER]), the embedded picture
 *  ([COVER]), or nothing ([NONE]). */
@Entity(tableName = "cover_choices")
data class CoverChoiceEntity(
    @PrimaryKey val bookKey: String,
    val kind: String,
    /** Relative image path when [kind] is [FOLDER]; null otherwise. */
    val ref: String?,
) {
    /**
     * kind holds one of these strings. bookKey is the primary key, so each book has at most one
     * choice.
     */
    companion object {
        const val FOLDER = "folder"
        const val COVER = "cover"
        const val NONE = "none"
    }
}
