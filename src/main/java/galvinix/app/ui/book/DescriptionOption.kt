package galvinix.app.ui.book

import galvinix.app.data.DescriptionEntity
import galvinix.app.data.DescriptionResolver

/**
 * One entry in a book's description picker.
 * Options are derived from the rows plus what the files hold.
 */
sealed class DescriptionOption {
    abstract val tag: String
    abstract val choice: Pair<String, String?>

    data object None : DescriptionOption() {
        override val tag = "none"
        override val choice = "none" to null
    }

    data class Files(val text: String) : DescriptionOption() {
        override val tag = "files"
        override val choice = "files" to null
    }

    data class Saved(val row: DescriptionEntity) : DescriptionOption() {
        /**
         * Each saved download gets its row id as its tag, so tags differ between downloads. The
         * other kinds use fixed words.
         */
        override val tag = row.id.toString()
        override val choice = "item" to row.id.toString()
    }

    /** A hand-edited description. [row] is the saved custom text, if any. */
    data class Custom(val row: DescriptionEntity?) : DescriptionOption() {
        override val tag = "custom"
        /**
         * With no saved custom row this is "item" to null, the same as an empty choice.
         */
        override val choice = "item" to row?.id?.toString()
    }

    companion object {
        /**
         * The pickable descriptions for one item, in menu order:
         * downloads sorted by id, then one entry for the files' own text
         * if there is any, then the editor, then None.
         */
        fun options(fileText: String?, rows: List<DescriptionEntity>): List<DescriptionOption> {
            // Rows whose text fails the usable check are dropped before both the downloaded and
            // custom lookups.
            val usable = rows.filter { DescriptionResolver.usable(it.text) }
            return usable.filter { it.kind == "downloaded" }.sortedBy { it.id }.map(::Saved) +
                listOfNotNull(DescriptionResolver.fileText(fileText)?.let(::Files)) +
                Custom(usable.firstOrNull { it.kind == "custom" }) +
                None
        }

        /** Which option is shown right now. */
        fun selected(options: List<DescriptionOption>, shown: DescriptionResolver.Shown?): DescriptionOption =
            when {
                shown == null -> None
                // File text has no row id, so a null id selects the Files entry, or None when the
                // files hold no usable text.
                shown.id == null -> options.firstOrNull { it is Files } ?: None
                else -> options.firstOrNull {
                    when (it) {
                        is Saved -> it.row.id == shown.id
                        is Custom -> it.row?.id == shown.id
                        else -> false
                    }
                } ?: None
            }
    }
}
