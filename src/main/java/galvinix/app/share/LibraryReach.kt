package galvinix.app.share

import galvinix.app.library.FollowedLibrary
import galvinix.app.library.Library
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Turns a library's [Reach] into whether, and why, it is away. */
object LibraryReach {
    /** Away when unreachable or waiting for a code; otherwise, or when unknown, null. */
    fun away(reach: Reach?): Away? = when (reach) {
        Reach.UNREACHABLE -> Away.UNREACHABLE
        Reach.NEEDS_CODE -> Away.NEEDS_CODE
        else -> null
    }
}

/** A followed library's reach as it changes; a local library is always reachable. */
fun Library.reach(): Flow<Reach> = when (this) {
    is RemoteLibrary -> reach
    is FollowedLibrary -> now()?.reach() ?: flowOf(Reach.UNKNOWN)
    else -> flowOf(Reach.REACHABLE)
}

/** A followed library's reach at this moment, or null for a library that is not followed. */
fun Library.reachNow(): Reach? = when (this) {
    is RemoteLibrary -> reach.value
    is FollowedLibrary -> now()?.reachNow()
    else -> null
}
