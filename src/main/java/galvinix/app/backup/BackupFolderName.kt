package galvinix.app.backup

import java.util.Locale

/**
 * The name a backup root is shown by: the disk's label or drive letter for a drive root,
 * otherwise the last segment of the path.
 */
object BackupFolderName {

    const val ROOT = "root"

    /**
     * [displayName] is the root's path as displayed; [label] is the disk's label when known.
     * Separators in the label become spaces, and a blank label counts as none.
     */
    fun of(displayName: String, label: String?): String {
        val clean = label?.replace(separators, " ")?.trim()?.takeIf { it.isNotEmpty() }
        // A bare drive root such as "c:\" shows its label, else its drive letter upper-cased:
        // "C:".
        drive.matchEntire(displayName.trim())?.let { hit ->
            return clean ?: hit.groupValues[1].uppercase(Locale.ROOT)
        }
        val tail = displayName.trim().split(separators).lastOrNull { it.isNotBlank() }?.trim()
        // The label is used only when the path has no non-blank segment.
        return tail ?: clean ?: ROOT
    }

    private val drive = Regex("^([A-Za-z]:)[\\\\/]*$")
    private val separators = Regex("[\\\\/]+")
}
