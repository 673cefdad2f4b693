package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.app.data.ConfirmationEntity
import galvinix.app.ui.library.RowBadge

/**
 * Which identification affordances a book shows, as a total function of book and confirmation. The
 * screen renders these and the panel only pops where the book asks for it, so a best guess never
 * surfaces eagerly yet stays reachable, and a confirmed book offers a way out.
 */
data class IdentifyView(
    val open: Boolean,
    val hint: Boolean,
    val confirmedAt: Long?,
    val candidates: Int,
    val actions: List<Action>,
) {
    enum class Action {
        /** Open the picker for a first match. */
        CHOOSE,
        /** Open the picker to fix a wrong match. */
        CHANGE,
        /** Trust the best guess as held, without opening the picker. */
        ACCEPT,
        /** Search, or search again if one already ran. */
        IDENTIFY,
        /** Type the book in by hand. */
        EDIT,
        /** Drop a confirmed match, returning the book to unmatched. */
        FORGET,
    }

    companion object {
        /** A cached best guess is acceptable only once its authors are known. */
        fun acceptable(book: BookEntity): Boolean = book.authorList.isNotEmpty()

        fun of(book: BookEntity, confirmation: ConfirmationEntity?): IdentifyView {
            val badge = RowBadge.of(book)
            // The panel opens for any badged, unconfirmed book, and the hint shows only for an
            // UNCERTAIN one. A confirmed book reports 0 candidates.
            return IdentifyView(
                open = badge != null && confirmation == null,
                hint = badge == RowBadge.UNCERTAIN && confirmation == null,
                confirmedAt = confirmation?.confirmedAt,
                candidates = if (book.candidates.isEmpty() || confirmation != null) 0 else book.candidates.size,
                // Choose or change only when there are candidates to pick from.
                actions = buildList {
                    // CHANGE replaces CHOOSE once confirmed, although the reported candidate count
                    // is then 0.
                    if (book.candidates.isNotEmpty()) add(if (confirmation != null) Action.CHANGE else Action.CHOOSE)
                    // Accept only an unconfirmed best guess with usable authors.
                    if (badge == RowBadge.UNCERTAIN && confirmation == null && acceptable(book)) add(Action.ACCEPT)
                    // IDENTIFY and EDIT are always added, so the action list is never empty.
                    add(Action.IDENTIFY)
                    add(Action.EDIT)
                    if (confirmation != null) add(Action.FORGET)
                },
            )
        }
    }
}
