package galvinix.app.share

import galvinix.app.library.Library
import kotlinx.coroutines.flow.Flow

/** Whether a followed library can be reached right now. */
enum class Reach { UNKNOWN, REACHABLE, UNREACHABLE, NEEDS_CODE }

/** The reach of [library] as it changes; see [Library.reach]. */
fun reach(library: Library): Flow<Reach> = library.reach()
