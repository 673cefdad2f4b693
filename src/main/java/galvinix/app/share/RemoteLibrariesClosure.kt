package galvinix.app.share

/** The wall clock, in milliseconds. */
internal object RemoteLibrariesClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
