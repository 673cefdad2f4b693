package galvinix.core.discover

/** A description found for a book titled [title] by [authors], with where it came from. */
data class DescriptionHit(
    val description: String,
    val title: String,
    val authors: List<String>,
    val source: String?,
    val language: String? = null,
    val pageUrl: String? = null,
) {
    /** The description text. */
    val text: String get() = description
}
