package online.rennoren.player.data.sync

import online.rennoren.player.data.api.PlayerState

/**
 * Everything SyncRepository publishes to the player in one value; the defaults are the state
 * before anything was restored or synced.
 */
data class SyncSnapshot(
    val state: PlayerState = PlayerState.Syncing,
    val playlist: List<LocalMediaItem> = emptyList(),
    val manifestVersion: Int = 0,
    val statusMessage: String? = null,
    val downloadingFileName: String? = null,
    val revoked: Boolean = false,
    val lastError: String? = null,
    val muteAudio: Boolean = false,
    val powerAsleep: Boolean = false,
)
