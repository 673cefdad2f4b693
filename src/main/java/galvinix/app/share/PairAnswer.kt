/*
 * Holds a token and proof pair for kotlinx serialization.
 */
package galvinix.app.share

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the names token and proof as field keys.
 */
@Serializable
data class PairAnswer(val token: String, val proof: String)
