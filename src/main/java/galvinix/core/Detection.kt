package galvinix.core

import galvinix.core.model.Candidate
import galvinix.core.parse.Fields

/**
 * One book found in a snapshot.
 *
 * [location] is the book's path relative to the root: its folder ([locationKind] `"dir"`) or,
 * for a book held in one file, that file (`"file"`). [files] are the snapshot's relative paths
 * in play order. [book] holds what is known of the book even when it is not identified; its
 * identity (title, authors…) counts only when [status] is [DetectionStatus.IDENTIFIED].
 */
data class Detection(
    val location: String,
    val locationKind: String,
    val files: List<String>,
    /** The sum of the files' known durations; 0 when none is known. */
    val durationSec: Double = 0.0,
    val status: DetectionStatus,
    val confidence: Confidence,
    val book: Fields?,
    /** The edition's form as the catalogue names it, e.g. `unabridged`. */
    val form: String? = null,
    /** Human-readable notes on how the identity was reached. */
    val notes: List<String> = emptyList(),
    /** The choices found, best first. */
    val candidates: List<Candidate> = emptyList(),
)
