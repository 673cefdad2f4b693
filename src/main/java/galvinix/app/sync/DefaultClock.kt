package galvinix.app.sync

/** The default clock of [SyncEngine]: the system time in millis. */
object DefaultClock : () -> Long {
    /**
     * Wall time, so it can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
