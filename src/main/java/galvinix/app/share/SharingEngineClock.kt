package galvinix.app.share

/** The wall clock, in milliseconds. */
internal object SharingEngineClock : () -> Long {
    /**
     * Wall time, so it can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
