/*
 * A dispose that does nothing, for effects that need no cleanup.
 */
package online.rennoren.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

class PlaybackScreenEmptyDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
