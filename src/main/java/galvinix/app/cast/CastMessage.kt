package galvinix.app.cast

/** A one-shot event the cast layer reports up to the UI loop. */
sealed interface CastMessage {
    /** The loaded book can't be cast: an unsupported file, or casting is off for the library. */
    data object CannotPlayBook : CastMessage

    /** The session to the receiver ended without the user asking. */
    data class Lost(val deviceName: String) : CastMessage
}
