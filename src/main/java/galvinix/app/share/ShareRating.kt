package galvinix.app.share

import kotlinx.serialization.Serializable

/** A book's rating as shared: average, number of ratings, where it came from and its page. */
@Serializable
data class ShareRating(
    val average: Double?,
    val count: Int,
    val source: String?,
    val pageUrl: String?,
)
