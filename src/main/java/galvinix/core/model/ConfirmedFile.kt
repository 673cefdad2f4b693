package galvinix.core.model

import kotlinx.serialization.Serializable

/** The user's confirmed identities the detector takes as given. */
@Serializable
data class ConfirmedFile(val items: List<Confirmed> = emptyList())
