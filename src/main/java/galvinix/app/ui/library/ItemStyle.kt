package galvinix.app.ui.library

/** How one book is drawn in the list. */
enum class ItemStyle { COMPACT, ROWS, RICH, CARDS, COVERS }
