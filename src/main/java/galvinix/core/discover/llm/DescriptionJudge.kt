package galvinix.core.discover.llm

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Asks the [llm] whether a description found in a catalogue belongs to the book searched for. */
class DescriptionJudge(private val llm: Llm) {

    /**
     * Whether [description], listed for [title] by [authors], describes the book searched for as
     * [query]; null when the model failed or its reply could not be read.
     */
    fun belongs(query: String, title: String, authors: List<String>, description: String): Boolean? {
        val request = buildJsonObject {
            put("task", "judge")
            put("query", query)
            put("title", title)
            putJsonArray("authors") { authors.forEach { add(it) } }
            put("description", description.take(MAX_TEXT))
        }
        val reply = llm.complete(SYSTEM, request.toString()) ?: return null
        return (replyObject(reply)?.get("belongs") as? JsonPrimitive)?.booleanOrNull
    }

    private companion object {
        const val MAX_TEXT = 2000
        const val SYSTEM = "You check book descriptions. The user sends JSON " +
            "{\"task\":\"judge\",\"query\",\"title\",\"authors\",\"description\"}: a search for a book, and a " +
            "catalogue entry found for it. Reply with JSON only: {\"belongs\":true} when the entry and its " +
            "description are the same work as the book searched for (another edition or language counts), " +
            "{\"belongs\":false} when it is another book, a summary, a study guide or a collection."
    }
}
