/*
 * Stores a book record the user confirmed as a Room row keyed by bookKey, and converts it to and
 * from core model types. The companion factory builds a row from a Candidate plus a timestamp and
 * device id, leaving subtitle and description null. toConfirmed turns the row back into a
 * Confirmed through toFields. Author and narrator lists are joined on the way in and split again
 * on the way out.
 */
package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

import galvinix.core.model.Candidate
import galvinix.core.model.Confirmed
import galvinix.core.parse.Fields

import java.time.Instant

import kotlinx.serialization.Serializable

/**
 * A book's details as confirmed by the user, stored under [bookKey]. Authors and narrators
 * are kept joined into single strings (see [BookEntity.join]).
 */
@Serializable
@Entity(tableName = "confirmations")
data class ConfirmationEntity(
    @PrimaryKey val bookKey: String,
    val title: String,
    val subtitle: String?,
    val authors: String,
    val narrators: String,
    val series: String?,
    val sequence: String?,
    val year: String?,
    val language: String?,
    val description: String?,
    val form: String?,
    val url: String?,
    val source: String?,
    val confirmedAt: Long,
    val deviceId: String,
    /** Image URL taken from the confirmed candidate. */
    val imageUrl: String? = null,
) {
    /**
     * Both lists are rebuilt from the stored string on every access.
     */
    val authorList: List<String> get() = BookEntity.split(authors)
    val narratorList: List<String> get() = BookEntity.split(narrators)

    fun toFields(): Fields = Fields(
        title = title, subtitle = subtitle,
        authors = authorList, narrators = narratorList,
        series = series, sequence = sequence, year = year, language = language,
    )

    /**
     * The millisecond timestamp becomes an ISO-8601 instant string, so 0 yields
     * "1970-01-01T00:00:00Z". The reasoning text is always the same fixed phrase.
     */
    fun toConfirmed(id: String): Confirmed = Confirmed(
        id = id, fields = toFields(), form = form, url = url, source = source,
        reasoning = "chosen in the app", confirmedAt = Instant.ofEpochMilli(confirmedAt).toString(),
    )

    companion object {
        // The at value must be epoch milliseconds, because toConfirmed reads it that way.
        fun from(bookKey: String, c: Candidate, at: Long, deviceId: String) = ConfirmationEntity(
            bookKey = bookKey,
            title = c.title,
            subtitle = null,
            authors = BookEntity.join(c.authors),
            narrators = BookEntity.join(c.narrators),
            series = c.series,
            sequence = c.sequence,
            year = c.year,
            language = c.language,
            description = null,
            form = c.form,
            url = c.url,
            source = c.source,
            confirmedAt = at,
            deviceId = deviceId,
            imageUrl = c.imageUrl,
        )
    }
}
