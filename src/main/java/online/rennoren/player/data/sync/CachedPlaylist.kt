package online.rennoren.player.data.sync

import kotlinx.serialization.Serializable

/**
 * Persisted representation of the last applied manifest.
 */
@Serializable
data class CachedPlaylist(
    val manifestVersion: Int = 0,
    val items: List<LocalMediaItem> = emptyList(),
)
