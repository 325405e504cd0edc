/*
 * Layers the screen inside one black box: the video host is always composed first so its ExoPlayer
 * survives mode switches, and every non-video mode paints an opaque panel over it. The ticket
 * board is drawn above every mode, and the sleep blackout is drawn last. Alongside drawing,
 * revocation is handed to onUnpair and the window brightness drops to zero while asleep.
 */
package online.rennoren.player.ui.player

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import online.rennoren.player.R
import online.rennoren.player.data.api.PlayerState
import online.rennoren.player.data.sync.SyncSnapshot
import online.rennoren.player.ui.theme.Cyan
import online.rennoren.player.ui.theme.Muted
import online.rennoren.player.ui.theme.Navy
import online.rennoren.player.ui.theme.NavyCard

/**
 * The paired screen: runs the view model while shown and draws its playback state, with the
 * ticket board on top and a dark screen while the power schedule has it asleep.
 */
@Composable
fun PlaybackScreen(
    viewModel: PlayerRuntimeViewModel,
    onUnpair: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED.
    val playback by viewModel.playback.collectAsStateWithLifecycle()
    val snapshot by viewModel.syncSnapshot.collectAsStateWithLifecycle()
    val ticket by viewModel.ticket.collectAsStateWithLifecycle()

    // Starts on entering composition and stops on leaving; a different viewModel instance stops
    // the old one before starting the new one.
    DisposableEffect(viewModel) {
        viewModel.start()
        onDispose { viewModel.stop() }
    }
    // Keyed on the flag, so onUnpair runs once when revoked turns true, not on every
    // recomposition.
    LaunchedEffect(snapshot.revoked) {
        if (snapshot.revoked) onUnpair()
    }
    // Null when the context is not an Activity, in which case brightness is left alone.
    val window = (LocalContext.current as? Activity)?.window
    // Entering sleep saves the current brightness and sets it to zero, and the returned disposable
    // receives the saved value for when powerAsleep changes or the screen leaves. Waking builds
    // PlaybackScreenEmptyDisposable because the effect must still return a result.
    DisposableEffect(snapshot.powerAsleep) {
        if (snapshot.powerAsleep && window != null) {
            val previous = window.attributes.screenBrightness
            // The attributes are reassigned rather than edited in place because the window applies
            // a change only when its attributes are set.
            window.attributes = window.attributes.apply { screenBrightness = 0f }
            PlaybackScreenBrightnessDisposable(window, previous)
        } else {
            PlaybackScreenEmptyDisposable()
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .combinedClickable(onClick = {}, onLongClick = onOpenSettings),
    ) {
        // Only Video mode passes an item; every other mode passes null, which stops the player and
        // keeps its cover up. Sleep pauses the player through paused.
        PersistentVideoHost(
            item = playback.currentItem.takeIf { playback.mode == PlaybackMode.Video },
            playNonce = playback.playNonce,
            paused = snapshot.powerAsleep,
            muteAudio = snapshot.muteAudio,
            onEnded = viewModel::onVideoEnded,
            onError = viewModel::onPlaybackError,
            modifier = Modifier.fillMaxSize(),
        )
        when (playback.mode) {
            // Nothing is drawn here, so the host below stays visible.
            PlaybackMode.Video -> Unit
            PlaybackMode.Image -> ImageItem(playback, viewModel::onImageLoadError)
            PlaybackMode.News -> NewsItem(playback)
            PlaybackMode.Weather -> WeatherItem(playback)
            PlaybackMode.Lottery -> LotteryItem(playback)
            PlaybackMode.Bootstrapping, PlaybackMode.Syncing, PlaybackMode.Empty -> StatusPanel(playback, snapshot)
        }
        TicketBoard(ticket, Modifier.align(Alignment.TopEnd))
        // Drawn last, so it also hides the ticket board.
        if (snapshot.powerAsleep) Box(Modifier.fillMaxSize().background(Color.Black))
    }
}

@Composable
private fun ImageItem(playback: PlaybackUiState, onImageLoadError: (String) -> Unit) {
    val path = playback.currentItem?.localPath.orEmpty()
    // Decoding runs during composition but is cached per path and nonce; a missing or undecodable
    // file yields null.
    val bitmap = remember(path, playback.playNonce) { BitmapFactory.decodeFile(path) }
    if (bitmap == null) {
        // Keyed like the cache, so each failure is reported once, and nothing is drawn, leaving
        // the layers below visible.
        LaunchedEffect(path, playback.playNonce) { onImageLoadError("Imagem ilegível: $path") }
        return
    }
    Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
}

@Composable
private fun StatusPanel(playback: PlaybackUiState, snapshot: SyncSnapshot) {
    Column(
        Modifier.fillMaxSize().background(Navy).padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        // Empty gets its own title; Bootstrapping and Syncing share the waiting title.
        val title = if (playback.mode == PlaybackMode.Empty) R.string.playback_empty else R.string.sync_waiting
        Text(stringResource(title), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        playback.scheduleMessage?.let { Text(it, color = Cyan, fontSize = 20.sp) }
        playback.downloadingFileName?.let { Text(stringResource(R.string.sync_downloading, it), color = Color.White, fontSize = 18.sp) }
        Text(stringResource(stateLabel(snapshot.state)), color = Muted, fontSize = 16.sp)
        if (playback.statusMessage.isNotBlank()) Text(playback.statusMessage, color = Muted, fontSize = 16.sp, textAlign = TextAlign.Center)
        playback.lastError?.let { Text(it, color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center) }
        // The summary takes playlistSize and manifestVersion as its two format arguments.
        Text(stringResource(R.string.sync_cache_summary, playback.playlistSize, playback.manifestVersion), color = Muted, fontSize = 14.sp)
    }
}

/**
 * Exhaustive over PlayerState, so a new state will not compile until it gets a label here.
 */
private fun stateLabel(state: PlayerState): Int = when (state) {
    PlayerState.Syncing -> R.string.sync_state_syncing
    PlayerState.Playing -> R.string.sync_state_ready
    PlayerState.OfflinePlaying -> R.string.sync_state_offline
    PlayerState.PairedNoContent -> R.string.sync_state_empty
    PlayerState.ErrorRecovering -> R.string.sync_state_error
    PlayerState.Revoked -> R.string.sync_state_revoked
}

/**
 * Shared layout for the news, weather and lottery panels: a cyan label over the caller's content.
 */
@Composable
private fun AppPanel(label: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Navy).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(label, color = Cyan, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun NewsItem(playback: PlaybackUiState) {
    // Without a headline nothing is drawn, so the layers below show through.
    val headline = playback.newsHeadline ?: return
    AppPanel(playback.newsTopicLabel) {
        Text(headline.title, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        headline.summary?.let { Text(it, color = Color.White, fontSize = 22.sp) }
        Text(headline.source, color = Muted, fontSize = 16.sp)
    }
}

@Composable
private fun WeatherItem(playback: PlaybackUiState) {
    val weather = playback.weather ?: return
    // An unknown or malformed time-zone id makes ZoneId.of throw, and the device's zone is used
    // instead.
    val zone = runCatching { ZoneId.of(weather.timezone) }.getOrDefault(ZoneId.systemDefault())
    // clockEpoch is in epoch milliseconds; the shown time changes only when the playback state
    // carries a new value.
    val clock = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone).format(Instant.ofEpochMilli(playback.clockEpoch))
    AppPanel(weather.cityLabel) {
        Text(clock, color = Color.White, fontSize = 28.sp)
        // toInt truncates toward zero, so 23.8 shows as 23°C and -0.5 as 0°C.
        Text("${weather.current.temperature.toInt()}°C", color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.Bold)
        Text(weather.current.description, color = Color.White, fontSize = 24.sp)
        Text("Umidade ${weather.current.humidity}% · Vento ${weather.current.windKmh.toInt()} km/h", color = Muted, fontSize = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            weather.daily.forEach { day ->
                Column(Modifier.background(NavyCard).padding(16.dp)) {
                    Text(day.date, color = Color.White, fontSize = 16.sp)
                    Text("${day.minTemperature.toInt()}° / ${day.maxTemperature.toInt()}°", color = Color.White, fontSize = 20.sp)
                    Text(day.description, color = Muted, fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable
private fun LotteryItem(playback: PlaybackUiState) {
    val board = playback.lottery ?: return
    // The panel title comes from the current item's file name, empty when there is no item.
    AppPanel(playback.currentItem?.fileName.orEmpty()) {
        board.games.forEach { game ->
            Column(Modifier.background(NavyCard).padding(16.dp)) {
                Text("${game.gameLabel} · concurso ${game.contest} · ${game.drawDate}", color = Muted, fontSize = 16.sp)
                Text(game.numbers.joinToString("  "), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                game.nextPrize?.let { Text("Próximo prêmio: $it", color = Cyan, fontSize = 16.sp) }
            }
        }
    }
}

@Composable
private fun TicketBoard(ticket: TicketUiState, modifier: Modifier) {
    // Nothing is drawn without a board or without a current ticket.
    val current = ticket.board?.current ?: return
    Column(
        modifier.padding(24.dp).background(if (ticket.flashActive) Cyan else NavyCard).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(current.roomLabel, color = Color.White, fontSize = 18.sp)
        Text(current.label, color = if (ticket.flashActive) Navy else Color.White, fontSize = 56.sp, fontWeight = FontWeight.Bold)
        // Recent tickets follow the current one in list order, all muted.
        ticket.board.recent.forEach { Text(it.label, color = Muted, fontSize = 18.sp) }
    }
}
