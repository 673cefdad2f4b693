package galvinix.core.discover.llm

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Asks the [llm] for a book's English (original or published) titles. */
class TitleTranslator(private val llm: Llm) {

    /**
     * The English titles of the book [title] by [authors], written in [language]: best first,
     * empty when the model knows none, null when the model failed or its reply could not be read.
     */
    fun englishTitles(title: String, authors: List<String>, language: String?): List<String>? {
        val request = buildJsonObject {
            put("task", "translate")
            put("title", title)
            putJsonArray("authors") { authors.forEach { add(it) } }
            put("language", language)
        }
        val reply = llm.complete(SYSTEM, request.toString()) ?: return null
        return replyObject(reply)?.strings("titles")?.distinct()
    }

    private companion object {
        const val SYSTEM = "You know published books and their editions. The user sends JSON " +
            "{\"task\":\"translate\",\"title\",\"authors\",\"language\"} naming a book. Reply with JSON only: " +
            "{\"titles\":[...]}, the titles under which this same book was published in English, best " +
            "known first; an empty list when you know of none. Never invent a title."
    }
}
