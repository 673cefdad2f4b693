package galvinix.app.data

import galvinix.core.discover.DescriptionText

/** Resolves the book's shown description from the user's persisted choice, falling back through
 *  the default ladder. The description counterpart of [CoverResolver]. */
object DescriptionResolver {

    /** The text shown for a book; [id] is the row it came from, null for the files' own text. */
    data class Shown(val id: Long?, val text: String)

    /** True when [text] is worth showing as a description. */
    fun usable(text: String?): Boolean = DescriptionText.clean(text) != null

    /** The files' own text, cleaned, when it is usable; else null. */
    fun fileText(text: String?): String? = DescriptionText.clean(text)

    /** Explicit selection wins if it still exists ("none" hides the description; "files" is the
     *  files' text); otherwise the files' text; then the user's own text; then a downloaded text in
     *  the book's [language]; then any downloaded text; then none. */
    fun resolve(
        fileDescription: String?,
        language: String?,
        texts: List<DescriptionEntity>,
        choice: DescriptionChoiceEntity?,
    ): Shown? {
        val files = fileText(fileDescription)?.let { Shown(null, it) }
        val rows = texts.filter { it.kind != DescriptionEntity.REMOVED && usable(it.text) }
        when (choice?.kind) {
            DescriptionChoiceEntity.NONE -> return null
            DescriptionChoiceEntity.FILES -> files?.let { return it }
            DescriptionChoiceEntity.ITEM -> rows.firstOrNull { it.id.toString() == choice.ref }
                ?.let { return Shown(it.id, it.text) }
        }
        files?.let { return it }
        val downloaded = rows.filter { it.kind == DescriptionEntity.DOWNLOADED }
        val row = rows.firstOrNull { it.kind == DescriptionEntity.CUSTOM }
            ?: downloaded.firstOrNull { language != null && it.language.equals(language, ignoreCase = true) }
            ?: downloaded.firstOrNull()
        return row?.let { Shown(it.id, it.text) }
    }
}
