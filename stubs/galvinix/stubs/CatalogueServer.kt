/*
 * Stands in for Audible's catalogue search API (GET https://api.audible.<tld>/1.0/catalog/products),
 * the online book catalogue galvinix.core.discover.sources.Audible asks. A small local HTTP server
 * that answers from the products of the JSON data file it is started with.
 */
package galvinix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Audible's catalogue search over a data file: `{"products": [...]}` in the shape Audible returns
 * (asin, title, subtitle, authors[].name, narrators[].name, series[].title, language,
 * runtime_length_min, release_date, publisher_summary, rating, product_images…), each product
 * with an optional `marketplaces` list of store endings ("com", "de", "co.uk"); without it a
 * product is sold in every store.
 *
 * `GET [/<tld>]/1.0/catalog/products?keywords=…&num_results=…` answers the products of that
 * store that hold at least two thirds of the keywords (in title, subtitle, authors, narrators,
 * series), those holding more first. Set `Audible.address` to [address] to search it.
 */
class CatalogueServer(data: String, port: Int = 0) : AutoCloseable {

    private val products: List<JsonObject> =
        Json.parseToJsonElement(data).jsonObject["products"]!!.jsonArray.map { it.jsonObject }

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                exchange.use { runCatching { answer(it) }.onFailure { _ -> send(it, 500, buildJsonObject { }) } }
            }
            start()
        }

    /** The address for `Audible.address`: `{tld}` becomes the store's ending in the path. */
    val address: String get() = "http://localhost:${server.address.port}/{tld}"

    /** The number of products served. */
    val size: Int get() = products.size

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val at = path.indexOf("1.0")
        if (exchange.requestMethod != "GET" || at < 0 || path.drop(at) != listOf("1.0", "catalog", "products")) {
            return send(exchange, 404, buildJsonObject { put("message", "Not found") })
        }
        val store = path.getOrNull(at - 1)
        val query = query(exchange.requestURI.rawQuery)
        val words = words(query["keywords"].orEmpty())
        val limit = query["num_results"]?.toIntOrNull() ?: 10
        val found = products
            .filter { p -> store == null || p["marketplaces"].let { it == null || store in strings(it) } }
            .map { p -> p to words.count { it in searchable(p) } }
            .filter { (_, n) -> words.isNotEmpty() && n * 3 >= words.size * 2 }
            .sortedByDescending { (_, n) -> n }
            .map { (p, _) -> JsonObject(p - "marketplaces") }
        send(exchange, 200, buildJsonObject { put("products", JsonArray(found.take(limit))) })
    }

    private fun searchable(p: JsonObject): Set<String> {
        val names = listOf("authors", "narrators", "series").flatMap { key ->
            (p[key] as? JsonArray)?.mapNotNull { e -> (e as? JsonObject)?.let { text(it["name"]) ?: text(it["title"]) } }.orEmpty()
        }
        return (listOfNotNull(text(p["title"]), text(p["subtitle"])) + names).flatMap(::words).toSet()
    }

    override fun close() = server.stop(0)

    companion object {
        private fun query(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), StandardCharsets.UTF_8) to
                    URLDecoder.decode(it.substringAfter('='), StandardCharsets.UTF_8)
            }
    }
}

/** Starts the catalogue stand-in: `<data.json> [port, default 8401]`. */
fun main(args: Array<String>) {
    val file = args.firstOrNull() ?: error("usage: CatalogueServer <data.json> [port]")
    val server = CatalogueServer(File(file).readText(), args.getOrNull(1)?.toInt() ?: 8401)
    println("Catalogue stand-in (Audible's catalogue search): ${server.size} products at ${server.address}")
}
