package galvinix.app.notes

/**
 * inLibrary is true exactly when book and bookTitle come from the known titles.
 */
data class AllNotesRow(
    val card: NoteCard,
    /** Clé du livre. */
    val bookKey: String,
    /** titre à jour si connu, sinon titre historique + " · " + label traduit « sans livre »,
     * ou ce seul label si le titre historique est vide */
    val book: String,
    val inLibrary: Boolean,
    /** titre à jour si connu, sinon titre historique capturé */
    val bookTitle: String,
)
