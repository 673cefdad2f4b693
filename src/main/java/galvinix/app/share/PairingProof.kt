package galvinix.app.share

import java.security.MessageDigest

/**
 * The proofs exchanged while pairing: each side shows it knows the code, tied to the sharer's
 * certificate fingerprint and the asker's nonce. The two roles differ, so an answer is never an echo.
 */
object PairingProof {
    fun listener(code: String, fingerprint: String, nonce: String): String = proof("listener", code, fingerprint, nonce)

    fun sharer(code: String, fingerprint: String, nonce: String): String = proof("sharer", code, fingerprint, nonce)

    /** Lowercase hex of the SHA-256 digest of the role, code, fingerprint and nonce. */
    private fun proof(role: String, code: String, fingerprint: String, nonce: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("galvinix-pair|$role|$code|${fingerprint.lowercase()}|$nonce".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
