package galvinix.app

import galvinix.app.playback.PlaybackPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import java.io.File

/**
 * The desktop program's settings file: one JSON object of named values in the data folder.
 * [PlaybackPrefs] are read from the names of its fields; the synced settings, backup, sync and
 * share values, the last library and the tokens sit beside them under their own names.
 */
class SettingsFile(private val file: File) {
    private val lock = Any()
    /**
     * Read at construction. A malformed file, or one that is not a JSON object, throws here.
     */
    private val _values = MutableStateFlow(read())

    /** Every stored value, by name. */
    val values: StateFlow<JsonObject> = _values.asStateFlow()

    /** The playback preferences, read from the stored values (defaults for what is missing). */
    val prefs: PlaybackPrefs get() = JSON.decodeFromJsonElement(_values.value)

    /**
     * A stored JsonNull counts as absent.
     */
    operator fun get(name: String): JsonElement? = _values.value[name]?.takeIf { it != JsonNull }

    /**
     * Null when the value is an object or array rather than a primitive.
     */
    fun string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    /** Stores [values]; a null value removes its name. The file is written at once. */
    fun set(values: Map<String, JsonElement?>) = synchronized(lock) {
        val next = _values.value.toMutableMap()
        // Both Kotlin null and JsonNull remove the name, so JsonNull is never stored.
        values.forEach { (name, value) -> if (value == null || value == JsonNull) next.remove(name) else next[name] = value }
        // Done under the lock so that two concurrent sets cannot each start from the old map and
        // lose the other's change.
        write(JsonObject(next))
    }

    operator fun set(name: String, value: JsonElement?) = set(mapOf(name to value))

    fun setString(name: String, value: String?) = set(name, value?.let(::JsonPrimitive))

    /** Changes the playback preferences and stores them. */
    fun updatePrefs(change: (PlaybackPrefs) -> PlaybackPrefs) = synchronized(lock) {
        set(JSON.encodeToJsonElement(change(prefs)).jsonObject)
    }

    /**
     * A missing file gives an empty object, so every pref takes its default.
     */
    private fun read(): JsonObject =
        if (file.isFile) JSON.parseToJsonElement(file.readText()).jsonObject
        else JsonObject(emptyMap())

    private fun write(next: JsonObject) {
        file.parentFile?.mkdirs()
        // Writes a temp file first, so a failed write leaves the old file in place.
        val temp = File(file.path + ".tmp")
        temp.writeText(JSON.encodeToString(JsonObject.serializer(), next))
        // renameTo can fail on some platforms when the target exists. In that case the old file is
        // deleted and the rename retried.
        if (!temp.renameTo(file)) { file.delete(); temp.renameTo(file) }
        // Published only after the file is written. A write that throws leaves the values
        // unchanged.
        _values.value = next
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets PlaybackPrefs decode from an object holding other names.
         * encodeDefaults writes every pref field.
         */
        val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
    }
}
