/*
 * Runs a player screen: start() launches background loops for sync, heartbeat, ticket polling and
 * power state, and collects repository snapshots so that each new manifest version or playlist
 * rebuilds the ScreenQueue. playCurrent() takes the queue's current item, skips ones that are
 * off-schedule, missing, or lack cached data, and publishes a PlaybackUiState whose mode tells the
 * UI what to render. Videos move on through onVideoEnded or onPlaybackError, and other items move
 * on through a delayed timer job. The playlist, queue, nonce, skip counter and job handles are
 * shared by these paths. stop() cancels the jobs and resets that state, and is also run from
 * onCleared.
 */
package online.rennoren.player.ui.player

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import online.rennoren.player.data.local.ConfigStore
import online.rennoren.player.data.sync.LocalMediaItem
import online.rennoren.player.data.sync.ScreenQueue
import online.rennoren.player.data.sync.SyncRepository
import online.rennoren.player.data.sync.SyncSnapshot

class PlayerRuntimeViewModel(
    internal val syncRepository: SyncRepository,
    private val configStore: ConfigStore
) : ViewModel() {
    /**
     * Keeps the repository flow alive for 5 seconds after the last subscriber leaves, and exposes
     * an empty SyncSnapshot until the first emission.
     */
    val syncSnapshot: StateFlow<SyncSnapshot> = syncRepository.snapshot
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncSnapshot())

    /**
     * Internal visibility lets any code in the same module write this state, while the UI reads
     * the read-only playback view.
     */
    internal val _playback = MutableStateFlow(PlaybackUiState())
    val playback: StateFlow<PlaybackUiState> = _playback.asStateFlow()

    internal val _ticket = MutableStateFlow(TicketUiState())
    val ticket: StateFlow<TicketUiState> = _ticket.asStateFlow()

    private var loopsJob: Job? = null
    /**
     * The same handle also holds the delayed retry scheduled by skipCurrent, so any cancel of
     * imageTimerJob also drops a pending retry.
     */
    internal var imageTimerJob: Job? = null
    private var ticketAlertJob: Job? = null
    private var playbackJob: Job? = null
    private var clockTickerJob: Job? = null
    private var wakeJob: Job? = null
    internal var playlist: List<LocalMediaItem> = emptyList()
    private val queue = ScreenQueue()
    /**
     * Stays -1 until the first playlist is received, and stop() puts it back to -1.
     */
    private var lastManifestVersion: Int = -1
    /**
     * Goes up by one for every item that actually starts, so playing the same item twice in a row
     * still gives two different PlaybackUiState values.
     */
    private var playNonce: Long = 0L
    /**
     * Counts skips in a row and is compared with queue.skipLimit; it is cleared when a playlist
     * changes or an item passes the schedule and file checks.
     */
    private var consecutiveSkips: Int = 0
    /**
     * Picks headlines in rotation by modulo: with 3 headlines, index 4 shows headline 1 and index
     * 5 shows headline 2.
     */
    private var newsHeadlineIndex: Int = 0

    /**
     * Calling start() again while the loops run only restores the playback collector if it
     * stopped, and does not launch a second set of loops.
     */
    fun start() {
        if (loopsJob?.isActive == true) {
            ensurePlaybackCollector()
            return
        }

        // Restores the cached playlist, then syncs, then sends a heartbeat, in that order.
        // runCatching swallows each failure, so the periodic loops below start anyway.
        loopsJob = viewModelScope.launch {
            runCatching { syncRepository.restoreCachedPlaylist() }
            runCatching { syncRepository.sync() }
            runCatching { syncRepository.heartbeat() }
            // Waits before each sync because the initial sync above has just run.
            val syncJob = launch {
                while (isActive) {
                    delay(SYNC_INTERVAL_MS)
                    runCatching { syncRepository.sync() }
                }
            }
            val heartbeatJob = launch {
                while (isActive) {
                    delay(HEARTBEAT_INTERVAL_MS)
                    runCatching { syncRepository.heartbeat() }
                }
            }
            // Polls before each wait, so the ticket board is fetched right away and then every 4
            // seconds.
            val ticketJob = launch {
                while (isActive) {
                    runCatching { pollTicket() }
                    delay(4_000L)
                }
            }
            val powerJob = launch {
                while (isActive) {
                    runCatching { syncRepository.refreshPowerState() }
                    delay(60_000L)
                }
            }
            // Os demais laços vivem enquanto o laço de sincronização estiver ativo
            syncJob.join()
            heartbeatJob.cancel()
            ticketJob.cancel()
            powerJob.cancel()
        }

        // Launched directly in viewModelScope rather than inside loopsJob, so it runs beside the
        // loops and is cancelled separately by stop().
        ensurePlaybackCollector()

        // Pausa o timer ao dormir e retoma a reprodução ao acordar
        wakeJob = viewModelScope.launch {
            syncRepository.snapshot.collect(SnapshotCollector(this@PlayerRuntimeViewModel))
        }
    }

    /**
     * Reduces each snapshot to its (manifestVersion, playlist) pair. distinctUntilChanged drops
     * snapshots where neither changed, and collectLatest cancels an unfinished handler when a
     * newer pair arrives.
     */
    private fun ensurePlaybackCollector() {
        if (playbackJob?.isActive == true) return
        playbackJob = viewModelScope.launch {
            syncRepository.snapshot
                .map { snap -> snap.manifestVersion to snap.playlist }
                .distinctUntilChanged()
                .collectLatest { (version, items) ->
                    onPlaylistChanged(version = version, items = items)
                }
        }
    }

    /**
     * Resetting lastManifestVersion and the playlist means the next non-empty playlist counts as
     * changed and starts playback from scratch.
     */
    fun stop() {
        imageTimerJob?.cancel()
        imageTimerJob = null
        clockTickerJob?.cancel()
        clockTickerJob = null
        wakeJob?.cancel()
        wakeJob = null
        playbackJob?.cancel()
        playbackJob = null
        loopsJob?.cancel()
        loopsJob = null
        syncRepository.currentMediaId = null
        playlist = emptyList()
        queue.reset(emptyList())
        lastManifestVersion = -1
        playNonce = 0L
        consecutiveSkips = 0
        newsHeadlineIndex = 0
        _playback.value = PlaybackUiState()
    }

    /**
     * While the screen is asleep, the end of a video is ignored and the queue stays on that item.
     */
    fun onVideoEnded() {
        if (syncRepository.snapshot.value.powerAsleep) return
        advanceToNext("video-ended")
    }

    fun onPlaybackError(message: String) {
        Log.w(TAG, "Erro de playback: $message")
        advanceToNext("error")
    }

    fun onImageLoadError(message: String) {
        Log.w(TAG, "Erro ao carregar imagem: $message")
        advanceToNext("image-error")
    }

    /**
     * An empty list cancels the pending timer, clears the queue, and publishes Empty without
     * touching the skip message.
     */
    internal fun onPlaylistChanged(version: Int, items: List<LocalMediaItem>) {
        if (items.isEmpty()) {
            imageTimerJob?.cancel()
            playlist = emptyList()
            queue.reset(emptyList())
            lastManifestVersion = version
            consecutiveSkips = 0
            syncRepository.currentMediaId = null
            _playback.update {
                it.copy(
                    mode = PlaybackMode.Empty,
                    currentItem = null,
                    playlistSize = 0,
                    manifestVersion = version
                )
            }
            return
        }

        // Same version and same (mediaId, checksum) pairs count as unchanged. For example, version
        // 7 to 7 with one child checksum edited counts as changed, and so does version 7 to 8 with
        // identical items.
        val changed = !(version == lastManifestVersion && signature(playlist) == signature(items))
        playlist = items
        queue.reset(items)
        lastManifestVersion = version

        if (changed) {
            consecutiveSkips = 0
            playCurrent()
        } else {
            // When unchanged, only the published item, size and version are refreshed: no timer
            // restarts and the nonce stays the same.
            val current = queue.currentPlayable
            syncRepository.currentMediaId = current?.mediaId
            _playback.update { it.copy(currentItem = current, playlistSize = playlist.size, manifestVersion = version) }
        }
    }

    /**
     * Cancels the previous item's timers first, so an old image timer or clock ticker cannot
     * advance or redraw the new item.
     */
    internal fun playCurrent() {
        if (syncRepository.snapshot.value.powerAsleep) return
        imageTimerJob?.cancel()
        imageTimerJob = null
        clockTickerJob?.cancel()
        clockTickerJob = null

        if (queue.isEmpty()) {
            syncRepository.currentMediaId = null
            _playback.update {
                it.copy(
                    mode = PlaybackMode.Empty,
                    currentItem = null
                )
            }
            return
        }

        val item = queue.currentPlayable
        // A null or off-schedule item goes to skipCurrent, which advances and calls back here, so
        // a chain of bad items is walked through recursively.
        if (item == null || !item.isPlayableNow()) {
            skipCurrent(reason = "outside-schedule")
            return
        }

        // Live apps and playlists have no local file to check, and every other item needs an
        // existing, non-empty file.
        if (!item.isLiveApp && !item.isPlaylist) {
            val file = File(item.localPath)
            if (!file.exists() || file.length() <= 0L) {
                Log.w(TAG, "Arquivo ausente/vazio, pulando: ${item.localPath}")
                skipCurrent(reason = "missing-file")
                return
            }
        }

        // The counter is cleared here, so a skip from the news, weather or lottery branches below
        // counts from one.
        consecutiveSkips = 0
        playNonce++
        syncRepository.currentMediaId = item.mediaId

        if (item.isNews) {
            // Topic comes from appTopic, else from localPath minus the "news:" prefix, else
            // "general". For example, blank appTopic with localPath "news:sports" gives "sports".
            val topic = item.appTopic.ifBlank { item.localPath.removePrefix("news:").ifBlank { "general" } }
            val bulletin = syncRepository.peekNews(topic)
            val items = bulletin?.items.orEmpty()
            if (items.isEmpty()) {
                Log.w(TAG, "Sem manchetes em cache, pulando notícias: $topic")
                // The refresh runs in the background and is not awaited, so this item is skipped
                // now and may have headlines on a later pass.
                viewModelScope.launch { runCatching { syncRepository.refreshNews(topic) } }
                skipCurrent(reason = "news-empty")
                return
            }
            val headline = items[newsHeadlineIndex % items.size]
            newsHeadlineIndex++
            _playback.update {
                it.copy(
                    mode = PlaybackMode.News,
                    currentItem = item,
                    playNonce = playNonce,
                    playlistSize = playlist.size,
                    manifestVersion = lastManifestVersion,
                    newsHeadline = headline,
                    newsTopicLabel = bulletin?.topicLabel?.ifBlank { item.fileName } ?: item.fileName
                )
            }
            // Cached data is shown first, then refreshed in the background so the next visit can
            // use newer headlines. Errors are swallowed.
            viewModelScope.launch { runCatching { syncRepository.refreshNews(topic) } }
            startImageTimer(item)
            return
        }

        if (item.isWeather) {
            // Same fallback as news: appTopic, then localPath without "weather:", then "local".
            val city = item.appTopic.ifBlank { item.localPath.removePrefix("weather:").ifBlank { "local" } }
            val weather = syncRepository.peekWeather(city)
            if (weather == null) {
                Log.w(TAG, "Sem clima em cache, pulando: $city")
                viewModelScope.launch { runCatching { syncRepository.refreshWeather(city) } }
                skipCurrent(reason = "weather-empty")
                return
            }
            _playback.update {
                it.copy(
                    mode = PlaybackMode.Weather,
                    currentItem = item,
                    playNonce = playNonce,
                    playlistSize = playlist.size,
                    manifestVersion = lastManifestVersion,
                    newsHeadline = null,
                    clockEpoch = System.currentTimeMillis(),
                    weather = weather,
                    lottery = null
                )
            }
            viewModelScope.launch { runCatching { syncRepository.refreshWeather(city) } }
            startImageTimer(item)
            startClockTicker()
            return
        }

        if (item.isLottery) {
            val board = syncRepository.peekLottery()
            // A board with no games counts the same as no cached board.
            if (board == null || board.games.isEmpty()) {
                Log.w(TAG, "Sem loterias em cache, pulando")
                viewModelScope.launch { runCatching { syncRepository.refreshLottery() } }
                skipCurrent(reason = "lottery-empty")
                return
            }
            _playback.update {
                it.copy(
                    mode = PlaybackMode.Lottery,
                    currentItem = item,
                    playNonce = playNonce,
                    playlistSize = playlist.size,
                    manifestVersion = lastManifestVersion,
                    newsHeadline = null,
                    weather = null,
                    lottery = board
                )
            }
            viewModelScope.launch { runCatching { syncRepository.refreshLottery() } }
            startImageTimer(item)
            return
        }

        // Plain media: isVideo chooses Video mode and everything else shows as Image.
        _playback.update {
            it.copy(
                mode = if (item.isVideo) PlaybackMode.Video else PlaybackMode.Image,
                currentItem = item,
                playNonce = playNonce,
                playlistSize = playlist.size,
                manifestVersion = lastManifestVersion,
                newsHeadline = null
            )
        }

        // Videos have no timer and only move on through onVideoEnded or onPlaybackError.
        if (!item.isVideo) startImageTimer(item)
    }

    /**
     * Below queue.skipLimit, a skip advances the queue and recurses into playCurrent. At the
     * limit, it publishes Empty with a message chosen only by the last skip's reason, then retries
     * after SYNC_INTERVAL_MS.
     */
    private fun skipCurrent(reason: String) {
        consecutiveSkips++
        if (consecutiveSkips >= queue.skipLimit) {
            syncRepository.currentMediaId = null
            _playback.update {
                it.copy(
                    mode = PlaybackMode.Empty,
                    currentItem = null,
                    scheduleMessage = if (reason == "outside-schedule")
                        "Nenhuma mídia no ar neste horário"
                    else
                        "Arquivos de mídia ausentes no cache",
                    newsHeadline = null
                )
            }
            // The queue is tried again later, so items whose window opens or whose files return
            // play without a new manifest.
            imageTimerJob = viewModelScope.launch {
                delay(SYNC_INTERVAL_MS)
                consecutiveSkips = 0
                playCurrent()
            }
            return
        }
        Log.w(TAG, "Pulando item ($reason)")
        queue.advance()
        playCurrent()
    }

    private fun startImageTimer(item: LocalMediaItem) {
        imageTimerJob = viewModelScope.launch {
            val config = configStore.getConfig()
            // Uses the item's own duration if it is positive, else the configured default. For
            // example, 7.5 s waits 7500 ms, and 0.4 s rounds to 400 ms, which is raised to 1000
            // ms.
            val seconds = item.durationSeconds?.takeIf { it > 0 } ?: config.imageDurationSeconds.toDouble()
            val wait = (1000.0 * seconds).roundToLong().coerceAtLeast(1000L)
            delay(wait)
            if (!isActive) return@launch
            
            // Adds a short pause after the display time before advancing; isActive is checked
            // again so a cancel during either delay stops the advance.
            delay(350)
            if (isActive) {
                advanceToNext("image-timer")
            }
        }
    }

    private fun startClockTicker() {
        // Cancels any running ticker first, so only one loop writes clockEpoch.
        clockTickerJob?.cancel()
        clockTickerJob = viewModelScope.launch {
            while (isActive) {
                _playback.update { it.copy(clockEpoch = System.currentTimeMillis()) }
                delay(1_000)
            }
        }
    }

    /**
     * Ignored while asleep or with an empty queue; otherwise it moves one step and plays whatever
     * is now current.
     */
    private fun advanceToNext(reason: String) {
        if (syncRepository.snapshot.value.powerAsleep) return
        if (queue.isEmpty()) return
        Log.d(TAG, "Avançando ($reason) size=${playlist.size}")
        queue.advance()
        playCurrent()
    }

    /**
     * Flattens each item and then its children into (mediaId, checksum) pairs in list order, so
     * reordering items also counts as a change in onPlaylistChanged.
     */
    internal fun signature(items: List<LocalMediaItem>): List<Pair<String, String>> =
        items.flatMap { item ->
            listOf(item.mediaId to item.checksum) + item.children.map { it.mediaId to it.checksum }
        }

    private var lastTicketCalledAt: String? = null

    internal suspend fun pollTicket() {
        val board = syncRepository.fetchQueue() ?: return
        val calledAt = board.current?.calledAtUtc
        // Counts as a new call only when calledAt is non-blank, a previous value is known, and the
        // two differ. The first poll after creation just records the value, without a flash or
        // chime.
        val changed = !calledAt.isNullOrBlank() && lastTicketCalledAt != null && calledAt != lastTicketCalledAt
        // A null calledAt is stored as well, which clears the known value, so the next non-blank
        // call is recorded without a flash.
        if (calledAt != lastTicketCalledAt) lastTicketCalledAt = calledAt
        if (changed) {
            // Replaces the whole ticket state, setting the flash together with the fresh board.
            _ticket.value = TicketUiState(board = board, flashActive = true)
            playTicketChime()
            ticketAlertJob?.cancel()
            // The previous alert is cancelled, so the flash lasts 8 seconds from the most recent
            // call.
            ticketAlertJob = viewModelScope.launch {
                delay(8_000L)
                _ticket.update { it.copy(flashActive = false) }
            }
        } else {
            _ticket.update { it.copy(board = board) }
        }
    }

    private fun playTicketChime() {
        viewModelScope.launch {
            // Creates the generator on the music stream at volume 80. If creation throws, the
            // chime is skipped silently.
            val tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull() ?: return@launch
            try {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
                delay(360)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 380)
                delay(460)
            } finally {
                // Released in finally, so the generator is freed even if the coroutine is
                // cancelled during the delays.
                runCatching { tone.release() }
            }
        }
    }

    /**
     * Stops every job and resets state before the ViewModel is discarded.
     */
    override fun onCleared() {
        stop()
        super.onCleared()
    }

    class Factory(
        internal val syncRepository: SyncRepository,
        private val configStore: ConfigStore
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a PlayerRuntimeViewModel, so the unchecked cast
         * holds only when that class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PlayerRuntimeViewModel(syncRepository, configStore) as T
    }

    companion object {
        private const val TAG = "RennoRen.Playback"
        /**
         * Also used as the wait before retrying the queue after too many consecutive skips.
         */
        const val SYNC_INTERVAL_MS = 45_000L
        const val HEARTBEAT_INTERVAL_MS = 30_000L
    }
}
