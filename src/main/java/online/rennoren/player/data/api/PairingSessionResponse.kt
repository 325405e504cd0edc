/*
 * Serializable pairing code with its expiry; both keys must be present to decode.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PairingSessionResponse(
    val pairingCode: String,
    val expiresAt: String
)
