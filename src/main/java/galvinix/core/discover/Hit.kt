package galvinix.core.discover

/**
 * One book a catalogue returned: its identity, runtime, product page [url], the catalogue's
 * own id ([sourceId]) and its average [rating] over [ratingCount] ratings; the rest is what a
 * source may add for a candidate or a description.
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
    val subtitle: String? = null,
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    /** The catalogue's description, cleaned ([DescriptionText.clean]). */
    val description: String? = null,
    val imageUrl: String? = null,
    /** The edition's form, e.g. `unabridged`. */
    val form: String? = null,
)
