package galvinix.app.backup

/** The larger of two values. */
internal object LaterTime : (Long, Long) -> Long {
    /**
     * Example: LaterTime(5, 9) and LaterTime(9, 5) both give 9.
     */
    override fun invoke(a: Long, b: Long): Long = maxOf(a, b)
}
