/*
 * Generates a P-256 key pair and a self-signed X.509 v3 certificate, which create builds from DER
 * pieces and signs with the new private key. The certificate's SHA-256 fingerprint is computed
 * once, when the object is built, so a peer can compare it directly. encode and decode carry the
 * key and certificate as one dot-joined text, and serverContext wraps them in an in-memory key
 * store for a TLS server.
 */
package galvinix.app.share

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * One side's TLS identity for a share: an EC key and a self-signed certificate.
 */
class ShareIdentity(
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
) {
    /**
     * Lowercase hex of the DER certificate's digest, always 64 characters, fixed for the object's
     * lifetime.
     */
    val fingerprint: String = fingerprintOf(certificate)

    /** The server-side TLS context presenting this certificate. */
    fun serverContext(): SSLContext {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // This empty password must match the one given to the key manager below, or the key
            // cannot be recovered from the store.
            setKeyEntry("share", privateKey, CharArray(0), arrayOf<Certificate>(certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, CharArray(0)) }
        // Null trust managers and a null random select the platform defaults, and each call builds
        // a fresh key store and context.
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    /** `"{pkcs8 base64}.{certificate base64}"`. */
    fun encode(): String {
        val enc = Base64.getEncoder()
        // The standard Base64 alphabet contains no dot, so decode can split on it without
        // ambiguity.
        return enc.encodeToString(privateKey.encoded) + "." + enc.encodeToString(certificate.encoded)
    }

    companion object {
        // OIDs of ecdsa-with-SHA256 and of the common-name attribute.
        private val ECDSA_SHA256 = byteArrayOf(
            0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02,
        )
        private val COMMON_NAME = byteArrayOf(0x55, 0x04, 0x03)

        private val NO_END: Instant = Instant.parse("9999-12-31T23:59:59Z")

        fun create(name: String, now: Instant, random: SecureRandom = SecureRandom()): ShareIdentity {
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1"), random) }
                .generateKeyPair()

            val algorithm = Der.seq(Der.oid(ECDSA_SHA256))
            val subject = Der.seq(Der.set(Der.seq(Der.oid(COMMON_NAME), Der.utf8(name))))

            // X.509 v3, and a positive random serial.
            val version = Der.tagged(0, Der.int(BigInteger.valueOf(2)))
            // BigInteger(127, random) lies in 0 to 2^127−1, and adding one gives 1 to 2^127, so
            // the serial is never zero.
            val serial = Der.int(BigInteger(127, random).add(BigInteger.ONE))

            // Valid from a day before now, with no end.
            val validity = Der.seq(Der.time(now.minusSeconds(86_400)), Der.time(NO_END))
            // Subject appears twice, as issuer and as subject, which makes the certificate
            // self-signed. The public key's encoded form is already a SubjectPublicKeyInfo
            // structure.
            val tbs = Der.seq(version, serial, algorithm, subject, validity, subject, pair.public.encoded)

            val signature = Signature.getInstance("SHA256withECDSA")
                .apply { initSign(pair.private, random); update(tbs) }
                .sign()

            // The signature covers exactly the tbs bytes, and the same algorithm identifier
            // appears again outside them, as X.509 requires.
            val encoded = Der.seq(tbs, algorithm, Der.bits(signature))
            // Parsing the assembled bytes produces a real X509Certificate and throws if the
            // hand-built encoding is malformed.
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
            return ShareIdentity(pair.private, certificate)
        }

        /** Lowercase hex of the certificate's SHA-256 digest. */
        fun fingerprintOf(certificate: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                .joinToString("") { "%02x".format(it) }

        fun decode(text: String): ShareIdentity {
            // Only exactly two parts are accepted, so an empty string or one with extra dots is
            // rejected.
            val parts = text.split('.')
            require(parts.size == 2) { "not an identity" }
            // Key and certificate errors become the same IllegalArgumentException as the format
            // check, and malformed Base64 already throws IllegalArgumentException from the
            // decoder.
            return try {
                val privateKey = KeyFactory.getInstance("EC")
                    .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(parts[0])))
                val certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(parts[1])))
                ShareIdentity(privateKey, certificate as X509Certificate)
            } catch (e: GeneralSecurityException) {
                throw IllegalArgumentException("not an identity")
            }
        }
    }
}
