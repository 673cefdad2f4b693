package galvinix.core.parse

import kotlinx.serialization.Serializable

/** The bibliographic fields of a book, as parsed, detected or confirmed. */
@Serializable
data class Fields(
    val title: String? = null,
    val subtitle: String? = null,
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val language: String? = null,
    val description: String? = null,
)
