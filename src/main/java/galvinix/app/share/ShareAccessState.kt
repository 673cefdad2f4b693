/*
 * Pairs a share code with its token set; toString shows only the token count.
 */
package galvinix.app.share

data class ShareAccessState(
    val code: String,
    val tokens: Set<String>,
) {
    override fun toString() = "ShareAccessState(${tokens.size} tokens)"
}
