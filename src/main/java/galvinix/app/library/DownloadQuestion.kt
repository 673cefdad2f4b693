package galvinix.app.library

/**
 * Что выкачать на устройство: обложки или описания.
 */
data class DownloadQuestion(
    val kind: Kind,
    /** Сколько всего книг. */
    val books: Int,
    /** Сколько из них ещё не выкачано. */
    val missing: Int
) {
    /**
     * Tells which content the books and missing counts refer to.
     */
    enum class Kind { COVERS, DESCRIPTIONS }
}
