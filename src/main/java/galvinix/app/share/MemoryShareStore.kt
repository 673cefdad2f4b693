package galvinix.app.share

import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * A [ShareStore] kept in memory, rather than on disk.
 */
class MemoryShareStore(internal val deviceName: String = "This device") : ShareStore {

    private val state = MutableStateFlow(Kept())

    override val enabled: Flow<Boolean> = state.map { it.enabled }
    override val searching: Flow<Boolean> = state.map { it.searching }
    /**
     * A blank stored name falls back to deviceName, e.g. "" reads as "This device".
     */
    override val name: Flow<String> = state.map { it.name.ifBlank { deviceName } }
    override val code: Flow<String> = state.map { it.code }
    override val ownLibraryId: Flow<String> = state.map { it.libraryId }

    internal data class Kept(
        val enabled: Boolean = false,
        val searching: Boolean = false,
        val name: String = "",
        val code: String = "",
        val tokens: Set<String> = emptySet(),
        val libraryId: String = "",
        val identity: String = "",
    )

    private val lock = Any()

    // Serialised, so each change is computed from the result of the one before it.
    private fun edit(change: (Kept) -> Kept): Kept = synchronized(lock) {
        val next = change(state.value)
        state.value = next
        next
    }

    /** Whether sharing is on, readable without a coroutine. */
    val enabledNow: Boolean get() = state.value.enabled

    /** The tokens the people already let in use. */
    val tokensNow: Set<String> get() = state.value.tokens

    override suspend fun setEnabled(v: Boolean) {
        edit { it.copy(enabled = v) }
    }

    override suspend fun setSearching(v: Boolean) {
        edit { it.copy(searching = v) }
    }

    override suspend fun setName(v: String) {
        edit { it.copy(name = ShareStore.cleanName(v)) }
    }

    override suspend fun libraryId(): String = edit {
        // Generated under the lock, so concurrent first calls all get the same id, and it never
        // changes after that.
        if (it.libraryId.isEmpty()) it.copy(libraryId = UUID.randomUUID().toString()) else it
    }.libraryId

    override suspend fun identity(): ShareIdentity {
        val kept = state.value.identity
        if (kept.isNotEmpty()) return ShareIdentity.decode(kept)

        // Made outside the lock; it is only kept if no other call stored an identity first.
        val made = ShareIdentity.create(ShareStore.CERTIFICATE_NAME, Instant.now()).encode()
        // Both racing callers return whatever identity ended up stored, never their own discarded
        // one, so every caller agrees on one identity.
        return ShareIdentity.decode(edit { if (it.identity.isEmpty()) it.copy(identity = made) else it }.identity)
    }

    override suspend fun access(): ShareAccessState {
        val current = edit {
            // A fresh code starts with an empty token set, so no earlier tokens carry over to it.
            if (it.code.isEmpty()) it.copy(code = ShareCode.new(), tokens = emptySet()) else it
        }

        return ShareAccessState(current.code, current.tokens)
    }

    override suspend fun saveAccess(state: ShareAccessState) {
        edit {
            // Replaces code and tokens wholesale; nothing is merged with what was kept.
            it.copy(code = state.code, tokens = state.tokens)
        }
    }
}
