/*
 * Stands in for the LLM service, OpenRouter's chat completions API
 * (POST https://openrouter.ai/api/v1/chat/completions), which galvinix.core.discover.llm.LlmClient
 * posts to. A small local HTTP server that answers the requests galvinix makes (identify a book,
 * judge a description, give a book's English titles) from the books of the JSON data file it is
 * started with.
 */
package galvinix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * OpenRouter's chat completions over a data file:
 * `{"models": ["…"], "books": [{"titles": [its titles in every language], "authors": [...],
 * "english": [its English titles]}]}`.
 *
 * `POST …/chat/completions` with a bearer key and one of the `models` (401 without a key, 400 for
 * another model, as OpenRouter answers) replies to the user message's JSON `task`:
 * - `identify`: the known book whose title and an author's surname appear in the location, file
 *   names and tags, spelt as the candidate that is that book (`{"title","authors"}`), else
 *   `{"title":null}`;
 * - `judge`: `{"belongs"}`, whether the entry (title, authors) is the known book the query names
 *   (in any of its titles), or, for a book it does not know, whether the query holds the entry's
 *   title and an author's surname;
 * - `translate`: `{"titles"}`, the English titles of the known book with that title and author,
 *   empty for a book it does not know.
 * Set `LlmClient.address` to [address] to use it.
 */
class LlmServer(data: String, port: Int = 0) : AutoCloseable {

    private class Book(val titles: List<String>, val authors: List<String>, val english: List<String>)

    private val root = Json.parseToJsonElement(data).jsonObject
    private val models: List<String> = strings(root["models"])
    private val books: List<Book> = root["books"]!!.jsonArray.map {
        val b = it.jsonObject
        Book(strings(b["titles"]), strings(b["authors"]), strings(b["english"]))
    }

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                exchange.use { runCatching { answer(it) }.onFailure { _ -> fail(it, 500, "Internal error") } }
            }
            start()
        }

    /** The address for `LlmClient.address`. */
    val address: String get() = "http://localhost:${server.address.port}/api/v1"

    /** The number of books known. */
    val size: Int get() = books.size

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/chat/completions")) {
            return fail(exchange, 404, "Not found")
        }
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return fail(exchange, 401, "No auth credentials found")
        }
        val request = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)).jsonObject
        }.getOrNull() ?: return fail(exchange, 400, "Invalid JSON")
        val model = text(request["model"])
        if (model !in models) return fail(exchange, 400, "$model is not a valid model ID")
        val user = (request["messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.lastOrNull { text(it["role"]) == "user" }?.let { text(it["content"]) }.orEmpty()
        val content = runCatching { reply(Json.parseToJsonElement(user).jsonObject) }.getOrNull()
            ?: "I can only identify books, judge descriptions and give English titles."
        send(exchange, 200, buildJsonObject {
            put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    putJsonObject("message") { put("role", "assistant"); put("content", content) }
                }
            }
        })
    }

    /** The reply to one task, or null for a request that is none. */
    private fun reply(task: JsonObject): String? = when (text(task["task"])) {
        "identify" -> {
            val tags = task["tags"] as? JsonObject
            val said = words(
                (listOfNotNull(text(task["location"]), tags?.let { text(it["title"]) }) +
                    strings(task["files"]) + strings(tags?.get("authors"))).joinToString(" "),
            )
            val book = books.filter { b -> b.titles.any { said.holds(it) } && b.authors.any { surname(it) in said } }
                .maxByOrNull { b -> b.titles.filter { said.holds(it) }.maxOf { words(it).size } }
            val candidate = book?.let { b ->
                (task["candidates"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?.firstOrNull { isBook(b, text(it["title"]).orEmpty(), strings(it["authors"])) }
            }
            buildJsonObject {
                put("title", candidate?.let { text(it["title"]) } ?: book?.titles?.first())
                putJsonArray("authors") { (candidate?.let { strings(it["authors"]) } ?: book?.authors.orEmpty()).forEach { add(it) } }
            }.toString()
        }
        "judge" -> {
            val query = words(text(task["query"]).orEmpty())
            val title = text(task["title"]).orEmpty()
            val authors = strings(task["authors"])
            val book = books.firstOrNull { b -> b.titles.any { query.holds(it) } && b.authors.any { surname(it) in query } }
            val belongs = if (book != null) isBook(book, title, authors)
                else query.holds(title) && authors.any { surname(it) in query }
            buildJsonObject { put("belongs", belongs) }.toString()
        }
        "translate" -> {
            val title = text(task["title"]).orEmpty()
            val book = books.firstOrNull { isBook(it, title, strings(task["authors"])) }
            buildJsonObject { putJsonArray("titles") { book?.english.orEmpty().forEach { add(it) } } }.toString()
        }
        else -> null
    }

    /** Whether [title] by [authors] is [book]: one of its titles (a subtitle may follow) and a shared surname. */
    private fun isBook(book: Book, title: String, authors: List<String>): Boolean {
        val t = words(title)
        return book.titles.any { words(it) == t || words(it) == words(title.substringBefore(':')) } &&
            (authors.isEmpty() || book.authors.any { a -> authors.any { surname(it) == surname(a) } })
    }

    override fun close() = server.stop(0)

    private companion object {
        fun surname(name: String): String = words(name).lastOrNull().orEmpty()

        /** Whether these words hold [title]'s words in a row. */
        fun List<String>.holds(title: String): Boolean {
            val t = words(title)
            return t.isNotEmpty() && (0..size - t.size).any { i -> subList(i, i + t.size) == t }
        }

        fun fail(exchange: HttpExchange, status: Int, message: String) =
            send(exchange, status, buildJsonObject { putJsonObject("error") { put("code", status); put("message", message) } })
    }
}

/** Starts the LLM stand-in: `<data.json> [port, default 8402]`. */
fun main(args: Array<String>) {
    val file = args.firstOrNull() ?: error("usage: LlmServer <data.json> [port]")
    val server = LlmServer(File(file).readText(), args.getOrNull(1)?.toInt() ?: 8402)
    println("LLM stand-in (OpenRouter chat completions): ${server.size} books at ${server.address}")
}
