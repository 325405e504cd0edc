/*
 * The composition and the player listener share state through remembered atomic flags and a
 * one-slot view holder rather than Compose state, so changing them never triggers recomposition.
 * Three effects drive the player, keyed on mute, on the item path with playNonce, and on paused;
 * the AndroidView factory attaches the texture view and captures the cover.
 */
package online.rennoren.player.ui.player

import android.net.Uri
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import online.rennoren.player.R
import online.rennoren.player.data.sync.LocalMediaItem

/**
 * One ExoPlayer kept for as long as the playback screen is shown and drawn into the texture of
 * player_texture_view; each new video item (or replay, [playNonce]) is prepared from its file,
 * and any other item stops it behind the cover.
 */
@Composable
fun PersistentVideoHost(
    item: LocalMediaItem?,
    playNonce: Long,
    paused: Boolean,
    muteAudio: Boolean,
    onEnded: () -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Created once per entry into composition; changes to item or flags do not rebuild it.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val hasPlayed = remember { AtomicBoolean(false) }
    val muteFlag = remember { AtomicBoolean(muteAudio) }
    val wantPlayback = remember { AtomicBoolean(false) }
    // The cover view exists only after the factory inflates the layout, so this slot stays null
    // until then and the effects' safe calls skip it.
    val videoCover = remember { arrayOfNulls<View>(1) }
    // The listener is built once, so these wrappers let it reach the latest callbacks the caller
    // passed.
    val currentOnEnded by rememberUpdatedState(onEnded)
    val currentOnError by rememberUpdatedState(onError)

    // Keyed on the player, which never changes, so the listener is added exactly once.
    DisposableEffect(exoPlayer) {
        val listener = PersistentVideoHostListener(
            hasPlayed, muteFlag, exoPlayer, wantPlayback, videoCover,
            onEnded = { currentOnEnded() },
            onError = { currentOnError(it) },
        )
        exoPlayer.addListener(listener)
        PersistentVideoHostDisposable(wantPlayback, exoPlayer, listener)
    }
    // Also runs on first composition, so the initial mute applies; muteFlag keeps the value for
    // the listener.
    LaunchedEffect(muteAudio) {
        muteFlag.set(muteAudio)
        applyMute(exoPlayer, muteAudio)
    }
    // The cover goes up and wantPlayback is set before stop or prepare, so a hideVideoCover call
    // during the switch sees the new wish. Bumping playNonce with the same path replays the file;
    // the same path with the same nonce does not restart.
    LaunchedEffect(item?.localPath, playNonce) {
        videoCover[0]?.visibility = View.VISIBLE
        wantPlayback.set(item != null)
        hasPlayed.set(false)
        if (item == null) {
            exoPlayer.stop()
            return@LaunchedEffect
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(item.localPath))))
        exoPlayer.prepare()
    }
    // A prepared item plays only while not paused; pausing holds the current frame.
    LaunchedEffect(paused) { exoPlayer.playWhenReady = !paused }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            LayoutInflater.from(ctx).inflate(R.layout.player_texture_view, null).also { root ->
                exoPlayer.setVideoTextureView(root.findViewById<TextureView>(R.id.rennoren_player_view))
                videoCover[0] = root.findViewById(R.id.rennoren_player_cover)
            }
        },
    )
}

fun applyMute(exoPlayer: ExoPlayer, mute: Boolean) {
    exoPlayer.volume = if (mute) 0f else 1f
}

/** The cover comes off only while a video is still wanted, so a stopped player stays hidden. */
fun hideVideoCover(wantPlayback: AtomicBoolean, videoCover: Array<View?>) {
    if (wantPlayback.get()) videoCover[0]?.visibility = View.GONE
}
