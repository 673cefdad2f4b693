package galvinix.core.model

import galvinix.core.parse.Fields
import kotlinx.serialization.Serializable

/**
 * The identity the user chose for the book at location [id]: its [fields] and the picked
 * hit's form, page URL and source, why ([reasoning]) and when ([confirmedAt], ISO-8601).
 */
@Serializable
data class Confirmed(
    val id: String,
    val fields: Fields,
    val form: String?,
    val url: String?,
    val source: String?,
    val reasoning: String,
    val confirmedAt: String,
)
