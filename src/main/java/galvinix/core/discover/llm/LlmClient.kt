package galvinix.core.discover.llm

import galvinix.core.discover.Http
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * [Llm] over OpenRouter's chat completions: each request is posted through [http] with the
 * bearer [key] to the first of [models]; a model that fails (a transport error, a status that is
 * not ok, an empty reply) hands the request on to the next. It posts to [Companion.address],
 * OpenRouter's unless the program's settings point it elsewhere.
 */
class LlmClient(
    private val http: Http,
    private val key: String,
    private val models: List<String>,
) : Llm {

    override fun complete(system: String, user: String): String? {
        for (model in models) {
            val body = buildJsonObject {
                put("model", model)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", system) }
                    addJsonObject { put("role", "user"); put("content", user) }
                }
            }
            val response = try {
                http.post("${address.trimEnd('/')}/chat/completions", headers(), body.toString())
            } catch (e: RuntimeException) {
                continue
            }
            if (!response.ok) continue
            content(response.body)?.let { return it }
        }
        return null
    }

    private fun headers() = mapOf(
        "Authorization" to "Bearer $key",
        "Content-Type" to "application/json",
    )

    /** `choices[0].message.content` of a reply, or null when it has none. */
    private fun content(body: String): String? = runCatching {
        val message = Json.parseToJsonElement(body).jsonObject["choices"]!!.jsonArray[0]
            .jsonObject["message"]!!.jsonObject
        (message["content"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }.getOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        /** OpenRouter's API. */
        const val OPENROUTER = "https://openrouter.ai/api/v1"

        /** The models tried in turn. */
        val DEFAULT_MODELS: List<String> = listOf(
            "google/gemini-2.5-flash",
            "openai/gpt-4o-mini",
            "meta-llama/llama-3.3-70b-instruct",
        )

        /** The base address new clients post to; a setting of the program, OpenRouter's by default. */
        @Volatile
        var address: String = OPENROUTER
    }
}
