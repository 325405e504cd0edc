/*
 * Passes the manifest version and playlist to the view model and ignores the triple's third
 * element, the playlist signature.
 */
package online.rennoren.player.ui.player

import online.rennoren.player.data.sync.LocalMediaItem

private class PlaylistChangeHandler(
    private val viewModel: PlayerRuntimeViewModel,
) {
    suspend operator fun invoke(value: Triple<Int, List<LocalMediaItem>, List<Pair<String, String>>>) {
        viewModel.onPlaylistChanged(value.first, value.second)
    }
}
