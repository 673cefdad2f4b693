package galvinix.app.share

import kotlinx.serialization.Serializable

/** The body of `/pair`: the asker's [nonce], its [PairingProof.listener] proof and its device name. */
@Serializable
data class PairRequest(val nonce: String, val proof: String, val device: String)
