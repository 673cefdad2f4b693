// Part of the stand-ins for Audible's catalogue search and OpenRouter's chat completions
// (CatalogueServer, LlmServer): the JSON, word and HTTP helpers both servers use.
package galvinix.stubs

import com.sun.net.httpserver.HttpExchange
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A JSON string's text, or null for anything else. */
internal fun text(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The strings of a JSON array; none for anything else. */
internal fun strings(e: JsonElement?): List<String> = (e as? JsonArray)?.mapNotNull(::text).orEmpty()

/** The words of [s], lower case, without accents. */
internal fun words(s: String): List<String> =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
        .split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)

/** Answers [exchange] with [status] and the JSON [body]. */
internal fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
    val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
