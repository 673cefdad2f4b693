package galvinix.app.ui.library

/**
 * Koja knjiga je u panelu: odabrana, inače zadnje slušana, inače prva.
 */
object PaneBook {

    fun pick(selected: String?, rows: List<LibraryRow>): String? {
        if (selected != null) return selected // odabrana knjiga ostaje
        // The filter makes both non-null assertions hold. On a tie, the first row wins. No rows
        // gives null.
        return rows.filter { it.progress?.lastPlayedAt != null }.maxByOrNull { it.progress!!.lastPlayedAt!! }?.book?.bookKey
            ?: rows.firstOrNull()?.book?.bookKey // ništa slušano => prva knjiga
    }
}
