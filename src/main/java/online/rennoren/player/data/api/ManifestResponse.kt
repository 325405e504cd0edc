/*
 * Serializable manifest for one device and version; if items is missing, it decodes as an empty
 * list.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ManifestResponse(
    val deviceId: String,
    val version: Int,
    val items: List<ManifestItemDto> = emptyList(),
)
