package galvinix.app.playback

// Minute choices for the sleep timer
object SleepChoices {
    /**
     * Ascending, from 1 minute to an hour.
     */
    val MINUTES = listOf(1, 5, 10, 15, 20, 30, 45, 60)
}
