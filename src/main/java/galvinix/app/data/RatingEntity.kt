package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A book rating persisted locally.
 *
 * A row counts as a real rating when `average != null && count > 0`; other rows
 * record a lookup that produced no stars.
 */
@Serializable
@Entity(tableName = "ratings")
data class RatingEntity(
    @PrimaryKey val bookKey: String,
    val average: Double?,
    val count: Int,
    /** Where the rating came from; [REMOVED] when the book was reported removed, or null. */
    val source: String?,
    val pageUrl: String?,
    val title: String,
    val authors: String,
    val at: Long,
    /**
     * The book title the lookup actually landed on, which can differ from [title].
     * Null for rows that pre-date the column.
     */
    val foundTitle: String? = null,
) {
    /** True when we have star data to show. */
    val rated: Boolean get() = average != null && count > 0
    /** True when [source] is [REMOVED]. */
    val removed: Boolean get() = source == REMOVED

    /**
     * CREATE builds the table without foundTitle, so ADD_FOUND_TITLE must follow it. SQLite
     * rejects adding a column that already exists, so HAS_FOUND_TITLE's count (0 or 1) should be 0
     * before the ALTER runs.
     */
    companion object {
        /**
         * This text is stored in the source column, so changing it stops existing rows from
         * reading as removed.
         */
        const val REMOVED = "removed"

        /** Check whether the ratings table already has the [foundTitle] column. */
        const val HAS_FOUND_TITLE =
            "SELECT COUNT(*) FROM pragma_table_info('ratings') WHERE name = 'foundTitle'"

        /** The ALTER statement that adds the column to an existing table. */
        const val ADD_FOUND_TITLE =
            "ALTER TABLE `ratings` ADD COLUMN `foundTitle` TEXT"

        /** The CREATE TABLE statement for the ratings table, without the [foundTitle] column. */
        const val CREATE =
            "CREATE TABLE IF NOT EXISTS `ratings` (`bookKey` TEXT NOT NULL, `average` REAL, `count` INTEGER NOT NULL, `source` TEXT, `pageUrl` TEXT, `title` TEXT NOT NULL, `authors` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`bookKey`))"
    }
}
