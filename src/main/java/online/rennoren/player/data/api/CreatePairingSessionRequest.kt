/*
 * Request body that opens a pairing session, sent as JSON.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatePairingSessionRequest(
    val machineId: String,
    val playerVersion: String,
)
