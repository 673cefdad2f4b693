/*
 * Holds one library section's rows, kind and optional label.
 */
package galvinix.app.ui.library

/** Ein Abschnitt der Bibliothek, optional mit [label]. */
data class LibrarySection(
    val kind: SectionKind,
    val rows: List<LibraryRow>,
    val label: String? = null,
) {
    val key: String
        get() {
            val name = kind.name.lowercase()
            // Lowercased kind name, followed by a colon and the folded label when one is set.
            return if (label == null) name else "$name:" + LibraryFilter.fold(label)
        }
}
