/*
 * Reacts to ExoPlayer events through flags shared with the host. wantPlayback gates the reporting
 * of ends and errors, and hasPlayed tells a real end apart from one reached before playback
 * started.
 */
package online.rennoren.player.ui.player

import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean

class PersistentVideoHostListener(
    private val hasPlayed: AtomicBoolean,
    private val muteFlag: AtomicBoolean,
    private val exoPlayer: ExoPlayer,
    private val wantPlayback: AtomicBoolean,
    private val videoCover: Array<View?>,
    private val onEnded: () -> Unit,
    private val onError: (String) -> Unit
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            hasPlayed.set(true)
            applyMute(exoPlayer, muteFlag.get())
            hideVideoCover(wantPlayback, videoCover)
        }
    }

    /**
     * Repeats the work of the playing branch so that it also runs on the first rendered frame.
     */
    override fun onRenderedFirstFrame() {
        applyMute(exoPlayer, muteFlag.get())
        hideVideoCover(wantPlayback, videoCover)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED) return
        if (!wantPlayback.get()) return
        // Ended without ever playing: restart from the beginning instead of reporting the end
        if (!hasPlayed.get()) {
            exoPlayer.seekTo(0L)
            exoPlayer.playWhenReady = true
            exoPlayer.play()
            return
        }
        // Clearing wantPlayback before onEnded means a repeated ENDED or a later error is not
        // reported again.
        wantPlayback.set(false)
        onEnded()
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!wantPlayback.get()) return
        wantPlayback.set(false)
        // Falls back to a fixed text when the exception carries no message.
        onError(error.message ?: "playback-error")
    }

}
