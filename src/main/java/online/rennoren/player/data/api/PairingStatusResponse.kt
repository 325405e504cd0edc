package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * The credentials are present only once the session is approved.
 */
@Serializable
data class PairingStatusResponse(
    val status: Int,
    val deviceId: String? = null,
    val deviceToken: String? = null,
    val tenantId: String? = null,
) {
    /**
     * It has no backing field, so it is not part of the JSON. It is mapped from status on each
     * read.
     */
    val statusEnum: PairingSessionStatus get() = PairingSessionStatus.fromInt(status)
}
