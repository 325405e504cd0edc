/*
 * Holds a decoded heartbeat reply; optional fields take their defaults when the server omits them.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * The first three fields have no default, so decoding fails when any is missing.
 */
@Serializable
data class HeartbeatResponse(
    val serverTimeUtc: String,
    val deviceRevoked: Boolean,
    val manifestVersion: Int,
    val defaultImageDurationSeconds: Int? = null,
    val muteAudio: Boolean = false,
    val powerScheduleEnabled: Boolean = false,
    val powerOnMinutes: Int? = null,
    val powerOffMinutes: Int? = null,
    val powerDays: Int = 0b1111110,
    val powerTimeZoneId: String? = null,
)
