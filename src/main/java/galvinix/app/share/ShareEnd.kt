package galvinix.app.share

/** Why sharing ended, with words to show for it. */
enum class ShareEnd(val words: String) {
    /**
     * Each entry carries its own words, so renaming an entry leaves shown text unchanged.
     */
    SWITCHED_OFF("switched off"),
    NOTIFICATION("the notification's button"),
    SERVICE_ENDED("the service was ended from outside"),
    LEFT_NETWORK("left the network"),
    ADDRESS_CHANGED("the device's address changed"),
    PROGRAM_ENDED("the program ended"),
}
