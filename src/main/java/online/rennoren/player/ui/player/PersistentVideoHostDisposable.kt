/*
 * Tears down the player when the effect leaves composition. wantPlayback is cleared first so the
 * listener ignores end or error events, and runCatching lets release still run if stop throws.
 */
package online.rennoren.player.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean

class PersistentVideoHostDisposable(
    private val wantPlayback: AtomicBoolean,
    private val exoPlayer: ExoPlayer,
    private val listener: PersistentVideoHostListener,
) : DisposableEffectResult {
    override fun dispose() {
        wantPlayback.set(false)
        exoPlayer.removeListener(listener)
        exoPlayer.runCatching { stop() }
        exoPlayer.release()
    }
}
