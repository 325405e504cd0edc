/*
 * Maps each sync snapshot to a triple of manifest version, playlist and the view model's signature
 * of that playlist, which is the shape PlaylistChangeHandler takes.
 */
package online.rennoren.player.ui.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import online.rennoren.player.data.sync.LocalMediaItem
import online.rennoren.player.data.sync.SyncSnapshot

private class PlaylistSignatureFlow(
    private val source: Flow<SyncSnapshot>,
    private val viewModel: PlayerRuntimeViewModel,
) : Flow<Triple<Int, List<LocalMediaItem>, List<Pair<String, String>>>> {
    override suspend fun collect(
        collector: FlowCollector<Triple<Int, List<LocalMediaItem>, List<Pair<String, String>>>>,
    ) {
        // Emits once for every upstream snapshot without filtering, and runs in the collector's
        // coroutine until the source completes.
        source.collect { snapshot ->
            collector.emit(
                Triple(
                    snapshot.manifestVersion,
                    snapshot.playlist,
                    viewModel.signature(snapshot.playlist),
                ),
            )
        }
    }
}
