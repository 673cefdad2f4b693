package galvinix.app.cast

/**
 * Why the speaker reported itself idle.
 */
enum class IdleReason { FINISHED, ERROR }
