package galvinix.app.share

/** The wall clock, in milliseconds. */
internal object SharingEngineClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
