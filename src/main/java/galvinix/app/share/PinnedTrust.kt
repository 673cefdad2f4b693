/*
 * Builds a TLS trust manager that accepts a server only when the leaf certificate of its chain has
 * the pinned fingerprint; issuers and the rest of the chain play no part.
 */
package galvinix.app.share

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** Trust in exactly one server certificate, named by its fingerprint ([ShareIdentity.fingerprintOf]). */
object PinnedTrust {
    fun trustManager(fingerprint: String): X509TrustManager = object : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val seen = chain?.firstOrNull()?.let { ShareIdentity.fingerprintOf(it) }
            // A null or empty chain gives no fingerprint and is refused like a mismatch; letter
            // case does not matter.
            if (seen == null || !seen.equals(fingerprint, ignoreCase = true)) throw CertificateException("not the pinned certificate")
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("not a server")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
