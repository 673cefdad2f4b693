package galvinix.app.sync

import java.net.URLDecoder

/** Whether a folder is inside one of the library roots, resolved textually from the URIs themselves:
 *  a `file://` path, or the authority plus the decoded tree id of a `content://` tree URI.
 *  A URI of any other shape cannot be classified: as the folder it counts as outside, as a root it is skipped. */
object SyncFolderGuard {

    private fun parts(uri: String): Pair<String, String>? = when {
        uri.startsWith("file://") ->
            "file" to decode(uri.removePrefix("file://")).trimEnd('/')
        // A content URI without /tree/ cannot be classified.
        uri.startsWith("content://") && uri.indexOf("/tree/").let { it < 0 }.not() -> {
            val i = uri.indexOf("/tree/")
            uri.substring(0, i) to decode(uri.substring(i + "/tree/".length).substringBefore("/document/")).trimEnd('/')
        }
        else -> null
    }

    /** URLDecoder rewrites '+' as space as a side effect; keep literal '+' characters by escaping them first. */
    private fun decode(s: String): String = java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    /** True when [folder] is one of the [roots] or sits below one of them on the same authority. */
    fun insideLibrary(folder: String, roots: List<String>): Boolean {
        val f = parts(folder) ?: return false
        return roots.mapNotNull { parts(it) }.any { r -> f.first == r.first &&
            (f.second == r.second || f.second.startsWith(if (r.second.endsWith("/") || r.second.endsWith(":")) r.second else "${r.second}/")) }
    }

    /** Whether the permission for [uri] may be released: only a content:// uri, and only when [inUse] does not hold it. */
    fun releasable(uri: String, inUse: Collection<String>): Boolean = uri.startsWith("content://") && uri !in inUse
}
