package galvinix.app.ui

/** One release as the notes list shows it: its version, its date, and its
 *  notes per language. */
data class Release(
    val version: String,
    val date: String,
    val texts: Map<String, List<String>>,
) {
    /** The notes in [lang], falling back to English. */
    fun notes(lang: String): List<String> = texts[lang] ?: texts.getValue("en")
}
