package galvinix.app.share

/** The wall clock, in milliseconds. */
internal object ShareServerClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
