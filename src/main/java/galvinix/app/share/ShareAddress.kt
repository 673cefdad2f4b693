package galvinix.app.share

/**
 * Where a shared library is reached, and the token to use there.
 */
data class ShareAddress(
    val host: String,
    val port: Int,
    val fingerprint: String = "",
    val token: String = "",
) {
    /**
     * The token is masked.
     */
    override fun toString() = "ShareAddress(host=$host, port=$port, fingerprint=$fingerprint, token=${if (token.isEmpty()) "" else "***"})"
}
