package galvinix.core.model

import kotlinx.serialization.Serializable

/** A chapter of an audio file, in seconds of that file. */
@Serializable
data class Chapter(val start: Double, val end: Double, val title: String? = null)
