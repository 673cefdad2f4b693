package galvinix.app.share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Opens a [ShareSource] per library. */
fun interface ShareSourceFactory {
    /** [name] follows the display name as it changes; [scope] ends the source. */
    fun open(
        library: String,
        name: Flow<String>,
        firstName: String,
        scope: CoroutineScope,
    ): ShareSource
}
