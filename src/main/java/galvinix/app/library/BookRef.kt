package galvinix.app.library

/**
 * Адрес книги: библиотека плюс её ключ внутри неё.
 */
data class BookRef internal constructor(
    val library: LibraryId,
    /** Ключ книги внутри библиотеки. */
    val key: String
)
