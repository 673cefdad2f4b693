/*
 * Builds Audible catalogue search URLs for a region's store and turns the JSON answer into hits.
 * searchUrl fills the `{tld}` of the settable address from the policy passed to it, while page
 * URLs inside hits use the store of the constructor's policy. parse reads the "products" array and
 * maps each product through hit. hit reads every field through lenient readers, so a missing or
 * mistyped field becomes null or empty instead of failing the product.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.DescriptionText
import galvinix.core.discover.Hit
import galvinix.core.discover.SearchPolicy
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Audible's catalogue search (`/1.0/catalog/products`) in the store of [policy]'s region, at
 * [Companion.address]: Audible's own unless the program's settings point it elsewhere.
 */
class Audible(private val policy: SearchPolicy) : BookSource {

    override fun searchUrl(query: String, language: String?, policy: SearchPolicy): String =
        address.trimEnd('/').replace("{tld}", tld(policy)) + "/1.0/catalog/products" +
            "?keywords=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8) +
            "&num_results=$RESULTS&products_sort_by=Relevance&image_sizes=500" +
            "&response_groups=contributors,product_desc,product_attrs,media,rating,series"

    override fun headers(): Map<String, String> =
        mapOf("Accept" to "application/json", "User-Agent" to "galvinix")

    /** The products of a search answer as hits; an answer that cannot be read gives none. */
    override fun parse(body: String): List<Hit> {
        // A body that is not JSON, not an object, or has no "products" array gives an empty list;
        // runCatching also catches the exception `jsonObject` throws on a non-object.
        val products = runCatching { Json.parseToJsonElement(body).jsonObject["products"] as? JsonArray }
            .getOrNull() ?: return emptyList()
        // Entries that are not objects, and products without a title, are dropped.
        return products.mapNotNull { (it as? JsonObject)?.let(::hit) }
    }

    private fun hit(p: JsonObject): Hit? {
        val asin = p.text("asin")
        val title = p.text("title") ?: return null
        val series = (p["series"] as? JsonArray)?.firstOrNull() as? JsonObject
        val rating = (p["rating"] as? JsonObject)?.get("overall_distribution") as? JsonObject
        // Runtime minutes become seconds (125 → 7500.0). The year is the first four characters of
        // release_date or issue_date, kept only when all digits ("2019-03-05" → "2019"). The
        // rating prefers display_average_rating over average_rating. The image prefers the "500"
        // size, else the first string value. Without an asin, url and sourceId are null.
        return Hit(
            source = NAME,
            title = title,
            authors = p.names("authors"),
            language = p.text("language")?.let(::languageCode),
            runtimeSec = p.number("runtime_length_min")?.let { it * 60.0 },
            url = asin?.let { "https://www.audible.${tld(policy)}/pd/$it" },
            sourceId = asin,
            rating = rating?.number("display_average_rating") ?: rating?.number("average_rating"),
            ratingCount = rating?.number("num_ratings")?.toInt(),
            subtitle = p.text("subtitle"),
            narrators = p.names("narrators"),
            series = series?.text("title"),
            sequence = series?.text("sequence"),
            year = (p.text("release_date") ?: p.text("issue_date"))?.take(4)?.takeIf { it.all(Char::isDigit) },
            description = DescriptionText.clean(p.text("publisher_summary") ?: p.text("merchandising_summary")),
            imageUrl = (p["product_images"] as? JsonObject)?.let { it.text("500") ?: it.values.firstNotNullOfOrNull(::string) },
            form = p.text("format_type"),
        )
    }

    companion object {
        /** Audible's API; `{tld}` is the store's domain ending. */
        const val AUDIBLE = "https://api.audible.{tld}"

        /** The address new sources search; a setting of the program, Audible's by default. */
        @Volatile
        var address: String = AUDIBLE

        /** The name hits carry as their source. */
        const val NAME = "audible"

        /**
         * Sent as num_results in every search URL.
         */
        private const val RESULTS = 20

        /** The store for each region; other regions use the US store. */
        private val STORES = mapOf(
            "us" to "com", "gb" to "co.uk", "de" to "de", "fr" to "fr", "it" to "it", "es" to "es", "ca" to "ca",
            "au" to "com.au", "in" to "in", "jp" to "co.jp", "br" to "com.br",
        )

        /** Audible's language names as ISO 639-1 codes. */
        private val LANGUAGES = mapOf(
            "english" to "en", "german" to "de", "french" to "fr", "italian" to "it", "spanish" to "es",
            "portuguese" to "pt", "japanese" to "ja", "dutch" to "nl", "polish" to "pl", "swedish" to "sv",
            "danish" to "da", "norwegian" to "no", "finnish" to "fi", "russian" to "ru", "chinese" to "zh",
            "czech" to "cs", "hungarian" to "hu", "turkish" to "tr", "hindi" to "hi", "korean" to "ko",
        )

        /**
         * The region is lower-cased before lookup; a region without an entry, such as "NL", uses
         * "com".
         */
        private fun tld(policy: SearchPolicy): String = STORES[policy.region.lowercase()] ?: "com"

        /**
         * Names not in the table pass through lower-cased, so "Greek" becomes "greek".
         */
        private fun languageCode(name: String): String = LANGUAGES[name.lowercase()] ?: name.lowercase()

        /**
         * Only string primitives count, trimmed; numbers, booleans, JSON null and blank strings
         * give null.
         */
        private fun string(e: JsonElement?): String? =
            (e as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

        private fun JsonObject.text(name: String): String? = string(this[name])

        /** A number, also when Audible sends it as a string ("4.5"). */
        private fun JsonObject.number(name: String): Double? =
            (this[name] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.content.toDoubleOrNull() }

        /**
         * Reads the "name" of each object in the array; entries without one are skipped, and a
         * missing array gives an empty list.
         */
        private fun JsonObject.names(name: String): List<String> =
            (this[name] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.text("name") } ?: emptyList()
    }
}
