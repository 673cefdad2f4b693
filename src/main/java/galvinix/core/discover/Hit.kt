package galvinix.core.discover

/**
 * One book a catalogue returned: its identity, runtime, product page [url], the catalogue's
 * own id ([sourceId]) and its average [rating] over [ratingCount] ratings.
 */
data class Hit(
    val source: String?,
    val title: String,
    val authors: List<String>,
    val language: String?,
    val runtimeSec: Double?,
    val url: String?,
    val sourceId: String?,
    val rating: Double?,
    val ratingCount: Int?,
)
