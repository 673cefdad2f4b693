package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * What an online lookup learned about one detected book. [id] is the book's location, so
 * it stays the same across runs; [verifiedTitle] and [verifiedAuthors] are the identity a
 * catalogue confirmed, if any. [query] is what was searched (null: no search recorded) and
 * [candidates] what the search offered, best first.
 */
@Serializable
data class Discovery(
    val id: String,
    val verifiedTitle: String? = null,
    val verifiedAuthors: List<String> = emptyList(),
    val query: String? = null,
    val candidates: List<Candidate> = emptyList(),
) {
    /** True when a catalogue confirmed the identity. */
    val verified: Boolean get() = verifiedTitle != null
}
