package galvinix.app.share

import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Who may talk to this server, held in one place.
 *
 * Each paired friend is given a token of their own. [MAX_WRONG] misses lock pairing for a minute.
 */
class ShareAccess(
    code: String,
    tokens: Set<String> = emptySet(),
    private val clock: () -> Long,
    private val random: SecureRandom = SecureRandom(),
) {
    sealed interface Result {
        data class Paired(val answer: PairAnswer) : Result
        data object Wrong : Result
        data object Locked : Result
    }

    private val lock = Any()
    private var currentCode = code
    private var currentTokens = tokens.toSet()
    private var wrong = 0
    /**
     * Long.MIN_VALUE puts every clock reading at or past it, so pairing starts unlocked.
     */
    private var lockedUntil = Long.MIN_VALUE

    /** Code and tokens change together here. */
    private val current = MutableStateFlow(ShareAccessState(code, tokens.toSet()))
    val state: StateFlow<ShareAccessState> = current

    val code: String get() = synchronized(lock) { currentCode }
    val tokens: Set<String> get() = synchronized(lock) { currentTokens }

    /**
     * Both the asker's proof and the answer are tied to this request's nonce and to the asker's
     * fingerprint.
     */
    fun pair(request: PairRequest, fingerprint: String): Result = synchronized(lock) {
        val now = clock()
        // While locked, proofs are not checked and do not count as misses.
        if (now < lockedUntil) return Result.Locked

        val proven = PairingProof.listener(currentCode, fingerprint, request.nonce)
        if (!sameText(proven, request.proof)) {
            wrong++
            if (wrong < MAX_WRONG) return Result.Wrong
            // The fifth miss in a row locks pairing for 60 000 ms and resets the count. Five more
            // tries are allowed after the lock ends.
            wrong = 0
            lockedUntil = now + LOCK_MS
            return Result.Locked
        }
        // A correct proof clears earlier misses.
        wrong = 0

        // 32 random bytes encode to 43 URL-safe characters without padding.
        val token = ByteArray(32).also(random::nextBytes)
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        currentTokens = currentTokens + token
        // The state is published after every change, so collectors see the code and tokens
        // together.
        current.value = ShareAccessState(currentCode, currentTokens)

        Result.Paired(
            PairAnswer(
                token,
                PairingProof.sharer(currentCode, fingerprint, request.nonce),
            ),
        )
    }

    /** Checks every token without stopping at a match. */
    fun allows(token: String?): Boolean = token != null &&
        token.isNotEmpty() &&
        tokens.count { sameText(it, token) } > 0

    /** A new code drops every token handed out. */
    fun newCode(): String = synchronized(lock) {
        var fresh = ShareCode.new(random)
        // Loop so the new code always differs from the old one.
        while (fresh == currentCode) fresh = ShareCode.new(random)
        currentCode = fresh
        currentTokens = emptySet()
        current.value = ShareAccessState(fresh, emptySet())
        fresh
    }

    private companion object {
        const val MAX_WRONG = 5
        const val LOCK_MS = 60_000L
    }
}
