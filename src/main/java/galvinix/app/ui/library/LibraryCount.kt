package galvinix.app.ui.library

/** Of the Library's books, how many survive the current filter (and how many there are altogether). */
data class LibraryCount(val shown: Int, val total: Int)
