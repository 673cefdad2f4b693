package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * One identity a book may have: found by a source, or given by the user (source `"user"`).
 * Stored as JSON in the book's candidate list, so the field names are a storage format.
 *
 * [score] is the confidence in 0..1; [verified] is true when a catalogue confirmed it.
 * [runtimeSec], [sourceId], [rating] and [ratingCount] are what the source reported.
 */
@Serializable
data class Candidate(
    val title: String,
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val language: String? = null,
    val form: String? = null,
    val source: String? = null,
    val score: Double = 0.0,
    val reason: String? = null,
    val verified: Boolean = false,
    val url: String? = null,
    val imageUrl: String? = null,
    val description: String? = null,
    val runtimeSec: Double? = null,
    val sourceId: String? = null,
    val rating: Double? = null,
    val ratingCount: Int? = null,
)
