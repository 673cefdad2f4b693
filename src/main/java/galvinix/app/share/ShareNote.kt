/*
 * Defines three fixed note values, compared by identity as enum constants.
 */
package galvinix.app.share

enum class ShareNote {
    NO_NETWORK,
    LEFT_NETWORK,
    FAILED,
}
