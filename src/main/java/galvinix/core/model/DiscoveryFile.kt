package galvinix.core.model

import kotlinx.serialization.Serializable

/** The lookups of one detection pass, generated at [generatedAt] (ISO-8601). */
@Serializable
data class DiscoveryFile(
    val generatedAt: String,
    val items: List<Discovery> = emptyList(),
) {
    /** The items by [Discovery.id], in the order of [items]. */
    fun byId(): Map<String, Discovery> = items.associateBy { it.id }
}
