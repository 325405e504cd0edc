/*
 * Applies each sync snapshot to the view model: asleep snapshots only cancel the image timer, the
 * first awake one after sleep restarts playback, and every awake one updates playback fields and,
 * when the local playlist is empty, the mode.
 */
package online.rennoren.player.ui.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import online.rennoren.player.data.api.PlayerState
import online.rennoren.player.data.sync.SyncSnapshot

class SnapshotCollector(
    private val model: PlayerRuntimeViewModel,
) : FlowCollector<SyncSnapshot> {
    /**
     * Remembers an asleep snapshot so that the next awake one calls playCurrent exactly once.
     */
    private var wasAsleep = false

    override suspend fun emit(snap: SyncSnapshot) {
        if (snap.powerAsleep) {
            wasAsleep = true
            model.imageTimerJob?.cancel()
            return
        }
        if (wasAsleep) {
            wasAsleep = false
            model.playCurrent()
        }
        model._playback.update {
            it.copy(
                playlistSize = snap.playlist.size,
                manifestVersion = snap.manifestVersion,
                statusMessage = snap.statusMessage.orEmpty(),
                downloadingFileName = snap.downloadingFileName,
                syncBadgeVisible = snap.downloadingFileName != null,
                lastError = snap.lastError,
            )
        }
        if (model.playlist.isEmpty()) {
            model._playback.update { s ->
                s.copy(
                    mode = when {
                        // Order matters: a download in progress shows Syncing even when the state
                        // is ErrorRecovering or PairedNoContent.
                        snap.downloadingFileName != null || snap.state == PlayerState.Syncing ->
                            PlaybackMode.Syncing
                        snap.state == PlayerState.ErrorRecovering -> PlaybackMode.Empty
                        snap.state == PlayerState.PairedNoContent -> PlaybackMode.Empty
                        // When no other case matches, a Bootstrapping mode moves to Syncing on the
                        // first awake snapshot.
                        s.mode == PlaybackMode.Bootstrapping -> PlaybackMode.Syncing
                        else -> s.mode
                    },
                )
            }
        }
    }
}
