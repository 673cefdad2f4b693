package galvinix.app

import galvinix.app.share.ShareAccessState
import galvinix.app.share.ShareCode
import galvinix.app.share.ShareIdentity
import galvinix.app.share.ShareStore
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * A [ShareStore] kept in the settings file, so that the switch, the searching, the name, the code,
 * the tokens, the library id and the certificate outlive a restart. The name is [deviceName] until
 * one is set.
 */
class SettingsShareStore(private val settings: SettingsFile, private val deviceName: String) : ShareStore {

    // Serialised, so a value made on first use is made once.
    private val lock = Any()

    private val kept: JsonObject get() = settings.values.value

    private fun <T> value(read: (JsonObject) -> T): Flow<T> = settings.values.map(read).distinctUntilChanged()

    override val enabled: Flow<Boolean> = value { it.flag(ENABLED) }
    override val searching: Flow<Boolean> = value { it.flag(SEARCHING) }
    override val name: Flow<String> = value { it.text(NAME).ifBlank { deviceName } }
    override val code: Flow<String> = value { it.text(CODE) }
    override val ownLibraryId: Flow<String> = value { it.text(LIBRARY) }

    /** Whether sharing is on, readable without a coroutine. */
    val enabledNow: Boolean get() = kept.flag(ENABLED)

    /** This library's id, or "" while it has none. */
    val ownLibraryIdNow: String get() = kept.text(LIBRARY)

    override suspend fun setEnabled(v: Boolean) = settings.set(ENABLED, JsonPrimitive(v))

    override suspend fun setSearching(v: Boolean) = settings.set(SEARCHING, JsonPrimitive(v))

    override suspend fun setName(v: String) = settings.setString(NAME, ShareStore.cleanName(v))

    override suspend fun libraryId(): String = made(LIBRARY) { UUID.randomUUID().toString() }

    override suspend fun identity(): ShareIdentity =
        ShareIdentity.decode(made(IDENTITY) { ShareIdentity.create(ShareStore.CERTIFICATE_NAME, Instant.now()).encode() })

    override suspend fun access(): ShareAccessState = synchronized(lock) {
        if (kept.text(CODE).isEmpty()) save(ShareAccessState(ShareCode.new(), emptySet()))
        ShareAccessState(kept.text(CODE), (kept[TOKENS] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet())
    }

    override suspend fun saveAccess(state: ShareAccessState) = synchronized(lock) { save(state) }

    private fun save(state: ShareAccessState) =
        settings.set(mapOf(CODE to JsonPrimitive(state.code), TOKENS to JsonArray(state.tokens.map(::JsonPrimitive))))

    /** The text stored under [name], made and stored by [make] when there is none. */
    private fun made(name: String, make: () -> String): String = synchronized(lock) {
        kept.text(name).ifEmpty { make().also { settings.setString(name, it) } }
    }

    private fun JsonObject.text(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun JsonObject.flag(name: String) = (this[name] as? JsonPrimitive)?.booleanOrNull ?: false

    companion object {
        /** The names the share's values are kept under in the settings file. */
        const val ENABLED = "shareEnabled"
        const val SEARCHING = "shareSearching"
        const val NAME = "shareName"
        const val CODE = "shareCode"
        const val TOKENS = "shareTokens"
        const val LIBRARY = "shareLibraryId"
        const val IDENTITY = "shareIdentity"
    }
}
