package galvinix.app.sync

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/** Reads and writes the folder file. Decides the whole-file outcome: readable, damaged, or written by a newer format. */
object SyncCodec {
    /**
     * Extra keys never fail a decode; default values are always written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    sealed interface Decoded {
        data class Ok(val state: SyncState) : Decoded
        /** Damaged, not a sync file, missing format, or a newer format than this build reads. */
        data class Bad(val reason: Reason) : Decoded
    }

    enum class Reason { DAMAGED, NEWER }

    /**
     * Every write stamps the current FORMAT.
     */
    fun encode(state: SyncState): String = json.encodeToString(SyncState.serializer(), state.copy(format = SyncState.FORMAT))

    fun decode(text: String): Decoded = try {
        val root = json.parseToJsonElement(text) as? JsonObject ?: return Decoded.Bad(Reason.DAMAGED)
        // Checked before the full decode, so a newer file reports NEWER instead of failing as
        // DAMAGED.
        when (val f = root["format"]) {
            null -> Decoded.Bad(Reason.DAMAGED)            // not one of ours
            else -> if (f.jsonPrimitive.int > SyncState.FORMAT) Decoded.Bad(Reason.NEWER)
                    else Decoded.Ok(json.decodeFromJsonElement(SyncState.serializer(), root))
        }
    } catch (e: SerializationException) {
        Decoded.Bad(Reason.DAMAGED)
    } catch (e: IllegalArgumentException) {
        // Also reached when format is not an integer.
        Decoded.Bad(Reason.DAMAGED)
    }
}
