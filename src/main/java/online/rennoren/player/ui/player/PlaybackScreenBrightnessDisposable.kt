/*
 * Restores the window brightness saved before playback, and does nothing when the window or the
 * saved value is null.
 */
package online.rennoren.player.ui.player

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class PlaybackScreenBrightnessDisposable(
    private val window: Window?,
    private val previous: Float?
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null && previous != null) {
            // Reassigning attributes is what makes the window apply the change.
            window.attributes = window.attributes.apply { screenBrightness = previous }
        }
    }
}
