/*
 * Typed sharing errors, all subclasses of one sealed Exception, so a when over them can be
 * exhaustive; Unreachable may carry a cause, UnknownProtocol the protocol number.
 */
package galvinix.app.share

sealed class ShareFailure private constructor(message: String) : Exception(message) {
    class Unreachable(cause: Throwable?) : ShareFailure("unreachable") {
        init { if (cause != null) initCause(cause) }
    }
    class NotTheLibrary : ShareFailure("another certificate")
    class NeedsCode : ShareFailure("token refused")
    class WrongCode : ShareFailure("wrong code")
    class Locked : ShareFailure("too many attempts")
    class UnknownProtocol(val protocol: Int) : ShareFailure("protocol")
}
