package galvinix.app.data

/** Display strings for one book, keyed by its cross-device [bookKey]. */
data class BookName(val bookKey: String, val title: String, val authors: String)
