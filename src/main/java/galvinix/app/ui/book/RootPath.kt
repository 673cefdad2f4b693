package galvinix.app.ui.book

import java.net.URLDecoder

/**
 * Converts a document-tree URI into a readable filesystem path.
 * For SAF (content://...) trees the path is a best guess from the document id.
 */
object RootPath {

    fun of(treeUri: String, displayName: String): String = when {
        treeUri.startsWith("content://com.android.externalstorage.documents/tree/") -> {
            // Only the tree id before any further '/' is kept.
            val doc = treeUri.removePrefix("content://com.android.externalstorage.documents/tree/")
                .substringBefore('/')
                .let(::decode)
            val volume = doc.substringBefore(':')
            // "primary:Music/x" yields "/storage/emulated/0/Music/x"; an id without ':' maps to
            // the volume root.
            val relative = doc.substringAfter(':', "").trim('/')
            val base = if (volume == "primary") "/storage/emulated/0" else "/storage/$volume"
            if (relative.isEmpty()) base else "$base/$relative"
        }
        treeUri.startsWith("file://") -> decode(treeUri.removePrefix("file://")).trimEnd('/').ifEmpty { "/" }
        else -> displayName
    }

    private fun decode(s: String) = runCatching {
        // document ids carry %3A (":") -> decoded to ':'; a literal '+' is kept as '+'
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(s)
}
