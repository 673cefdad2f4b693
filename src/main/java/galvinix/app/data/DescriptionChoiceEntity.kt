package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The user's explicit description selection for a book: [ITEM], [FILES] or [NONE], with an
 *  optional [ref] to the chosen source. */
@Entity(tableName = "description_choices")
data class DescriptionChoiceEntity(
    @PrimaryKey val bookKey: String,
    val kind: String,
    val ref: String?
) {
    /**
     * Stored as-is in the kind column, so renaming a value leaves existing rows unmatched.
     */
    companion object {
        const val ITEM = "item"
        const val FILES = "files"
        const val NONE = "none"
    }
}
