package galvinix.app.playback

/** Reference to [NightSchedule.minuteNow] on the given schedule. */
internal class PlayerControllerMinuteOfDayClosure(private val receiver: NightSchedule) : () -> Int {
    /**
     * Asks the schedule on every call; no value is cached here.
     */
    override fun invoke(): Int = receiver.minuteNow()
}
