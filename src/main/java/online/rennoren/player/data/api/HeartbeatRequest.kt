/*
 * Holds a device's reported status, including disk space and manifest version, as a
 * kotlinx-serializable class.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * Only deviceId and state have no default, so every instance must supply both.
 */
@Serializable
data class HeartbeatRequest(
    val deviceId: String,
    val playerVersion: String? = null,
    val state: Int,
    val currentMediaId: String? = null,
    val localManifestVersion: Int = 0,
    val freeDiskBytes: Long? = null,
)
