/*
 * Turns a book's stored catalog details into editable text and back. The form is a rendering from
 * `of`, with name lists joined by commas; `changed` compares an edited form against that
 * rendering, and `candidate` builds a user-sourced Candidate from it, scored 1.0 and carrying the
 * book's language and form unchanged.
 */
package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.core.model.Candidate

object EditDetails {
    /**
     * Every field is raw text and defaults to empty, so a blank form is a valid value.
     */
    data class Form(
        val title: String = "",
        val authors: String = "",
        val narrators: String = "",
        val series: String = "",
        val sequence: String = "",
        val year: String = "",
    )

    /** A book's current catalog details as the editor presents them. */
    fun of(book: BookEntity): Form = Form(
        title = book.title,
        authors = book.authorList.joinToString(", "),
        narrators = book.narratorList.joinToString(", "),
        series = book.series.orEmpty(),
        sequence = book.sequence.orEmpty(),
        year = book.year.orEmpty(),
    )

    /**
     * Name lists compare element by element after splitting, so "A; B" matches "A, B" but "B, A"
     * counts as changed.
     */
    fun changed(book: BookEntity, form: Form): Boolean {
        val current = of(book)
        return !sameText(form.title, current.title) ||
            list(form.authors) != list(current.authors) ||
            list(form.narrators) != list(current.narrators) ||
            !sameText(form.series, current.series) ||
            !sameText(form.sequence, current.sequence) ||
            !sameText(form.year, current.year)
    }

    /** The user's edits as a [Candidate]. Null when there is no title to apply. */
    fun candidate(book: BookEntity, form: Form): Candidate? {
        // A blank title yields null even when other fields hold edits.
        if (form.title.isBlank()) return null
        return Candidate(
            title = form.title.trim(),
            authors = list(form.authors),
            source = "user",
            language = book.language,
            year = form.year.trim().takeIf { it.isNotBlank() },
            narrators = list(form.narrators),
            series = form.series.trim().takeIf { it.isNotBlank() },
            sequence = form.sequence.trim().takeIf { it.isNotBlank() },
            score = 1.0,
            reason = "entered by the user",
            form = book.form,
        )
    }

    /** Comma- or semicolon-separated names into a clean list. */
    fun list(s: String): List<String> =
        s.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Only surrounding whitespace is ignored: " Dune " equals "Dune", while letter case still
     * matters.
     */
    private fun sameText(entered: String, stored: String): Boolean =
        entered.trim() == stored.trim()
}
