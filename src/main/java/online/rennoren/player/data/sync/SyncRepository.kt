/*
 * Keeps a paired player's local playlist in step with the server manifest and publishes progress
 * as a single SyncSnapshot StateFlow. The heartbeat reports device state and applies server
 * settings such as mute, image duration and power schedule, and it calls sync() when the server's
 * manifest version is ahead or nothing is loaded. sync() runs under a mutex on the IO dispatcher,
 * turns each manifest item into a LocalMediaItem through MediaCache downloads or news, weather and
 * lottery fetches, and then commits the new playlist and version together. The in-memory playlist
 * and localManifestVersion are shared by every path, and update() copies both into each snapshot,
 * so they must be assigned before update() is called.
 */
package online.rennoren.player.data.sync

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.rennoren.player.data.api.ApiModule
import online.rennoren.player.data.api.HeartbeatRequest
import online.rennoren.player.data.api.LotteryBoardDto
import online.rennoren.player.data.api.ManifestItemDto
import online.rennoren.player.data.api.NewsFeedDto
import online.rennoren.player.data.api.PlayerState
import online.rennoren.player.data.api.QueueBoardDto
import online.rennoren.player.data.api.WeatherDto
import online.rennoren.player.data.local.ConfigStore

class SyncRepository(
    private val configStore: ConfigStore,
    private val mediaCache: MediaCache,
) {
    /**
     * A getter rather than a stored value, so every call reads ApiModule.api again and picks up
     * whatever instance the module holds at that moment.
     */
    private val api get() = ApiModule.api
    /**
     * Serializes sync() calls so two manifest applications, for example one from a heartbeat and
     * one from a direct call, never download and commit at the same time.
     */
    private val syncMutex = Mutex()
    private val _snapshot = MutableStateFlow(SyncSnapshot())
    val snapshot: StateFlow<SyncSnapshot> = _snapshot.asStateFlow()

    @Volatile
    var currentMediaId: String? = null

    /**
     * The playlist currently in use; update() copies it into every snapshot it builds.
     */
    private var playlist: List<LocalMediaItem> = emptyList()
    /**
     * Zero means no manifest has been applied yet; heartbeat() compares the server version against
     * it to decide whether to sync.
     */
    private var localManifestVersion = 0

    /**
     * Used at startup to show cached content before the network answers. After the cache restore,
     * it also applies muteAudio and powerAsleep from stored config, because update() would
     * otherwise carry over the defaults of the initial SyncSnapshot.
     */
    suspend fun restoreCachedPlaylist() {
        withContext(Dispatchers.IO) {
            restoreCachedPlaylistLocked()
            val config = configStore.getConfig()
            _snapshot.value = _snapshot.value.copy(
                muteAudio = config.muteAudio,
                powerAsleep = PowerSchedule.isClosed(
                    enabled = config.powerScheduleEnabled,
                    powerOnMinutes = config.powerOnMinutes,
                    powerOffMinutes = config.powerOffMinutes,
                    daysMask = config.powerDays,
                    timeZoneId = config.powerTimeZoneId
                )
            )
        }
    }

    private fun restoreCachedPlaylistLocked() {
        // Leaves a loaded playlist alone, so a restore never replaces fresher data that a sync
        // already installed.
        if (playlist.isNotEmpty()) return
        val cached = mediaCache.loadPlaylist() ?: return
        playlist = cached.items
        // A cached version of 0 leaves the current value in place rather than resetting it.
        if (cached.manifestVersion > 0) {
            localManifestVersion = cached.manifestVersion
        }
        Log.i(TAG, "Cache local restaurado: ${playlist.size} mídia(s), v$localManifestVersion")
        update(
            state = PlayerState.OfflinePlaying,
            statusMessage = "Reproduzindo cache local (${playlist.size})",
            currentFile = null,
            lastError = null
        )
    }

    suspend fun sync() {
        syncMutex.withLock {
            withContext(Dispatchers.IO) { syncInternal() }
        }
    }

    private suspend fun syncInternal() {
        val config = configStore.getConfig()
        if (!config.isPaired) return

        // Precondition: a paired config has both values set; if either is null, the !! throws and
        // the exception leaves sync() uncaught, because this line runs before the try.
        val deviceId = config.deviceId!!
        val deviceToken = config.deviceToken!!

        var syncFailureNote: String? = null
        // The Syncing state is shown only when nothing is playing, so a screen that is already
        // running keeps its Playing state while the check runs.
        if (playlist.isEmpty()) {
            update(
                state = PlayerState.Syncing,
                statusMessage = "Sincronizando conteúdo…",
                currentFile = null,
                lastError = null
            )
        }

        try {
            // This inner catch covers only the manifest request and returns early. Failures later,
            // during downloads or cache writes, fall to the outer catch.
            val manifest = try {
                api.getManifest(deviceId, deviceToken)
            } catch (ex: Exception) {
                Log.w(TAG, "Manifesto indisponível", ex)
                // The cache is tried before the state is chosen. A device that has never loaded
                // anything can then still play from disk while offline.
                if (playlist.isEmpty()) {
                    restoreCachedPlaylistLocked()
                }
                // lastError is set only when nothing can play; with cached content the error is
                // logged but not shown.
                update(
                    state = if (playlist.isNotEmpty()) PlayerState.OfflinePlaying else PlayerState.ErrorRecovering,
                    statusMessage = if (playlist.isNotEmpty()) {
                        "Offline — reproduzindo cache (${playlist.size})"
                    } else {
                        "Aguardando conexão para baixar o conteúdo"
                    },
                    lastError = if (playlist.isEmpty()) ex.message ?: ex.javaClass.simpleName else null
                )
                return
            }
            Log.i(TAG, "Manifesto v${manifest.version} com ${manifest.items.size} item(ns)")

            // Same version: no downloads. Items whose time window has closed are still dropped, so
            // scheduled media leaves the screen without a new manifest; items yet to start stay.
            if (manifest.version == localManifestVersion && playlist.isNotEmpty()) {
                // Example: local v7 with five items, manifest also v7, and one item's endsAt has
                // passed. The list drops to four and the state stays Playing; if all five had
                // ended, the state would become PairedNoContent.
                val stillPlayable = playlist.filter { it.copy(startsAt = null).isPlayableNow() }
                if (stillPlayable.size != playlist.size) {
                    playlist = stillPlayable
                    update(
                        state = if (stillPlayable.isNotEmpty()) PlayerState.Playing else PlayerState.PairedNoContent,
                        statusMessage = if (stillPlayable.isNotEmpty()) {
                            "Atualizado (v${localManifestVersion}) — ${stillPlayable.size} mídia(s)"
                        } else "Nenhuma mídia no ar neste horário"
                    )
                } else {
                    update(
                        state = PlayerState.Playing,
                        statusMessage = "Atualizado (v${localManifestVersion}) — ${playlist.size} mídia(s)"
                    )
                }
                return
            }

            // An empty manifest is committed as a valid result: the version advances and an empty
            // list is saved. Because the playlist is then empty, each later heartbeat with a
            // positive server version calls sync() again, and sync() lands here once more.
            if (manifest.items.isEmpty()) {
                localManifestVersion = manifest.version
                playlist = emptyList()
                mediaCache.savePlaylist(localManifestVersion, playlist)
                update(
                    state = PlayerState.PairedNoContent,
                    statusMessage = "Nenhuma mídia atribuída a esta tela no painel"
                )
                return
            }

            val newPlaylist = mutableListOf<LocalMediaItem>()
            val syncErrors = mutableListOf<String>()
            var failedCount = 0
            // Items are handled in sortOrder, so the new playlist keeps that order; sortedBy is
            // stable, so equal orders keep their manifest order.
            val itemsSorted = manifest.items.sortedBy { it.sortOrder }

            for (item in itemsSorted) {
                // Returns null for any item that could not be materialized. A playlist item counts
                // as one failure only when every one of its children failed.
                val local = materializeItem(deviceId, deviceToken, item, syncErrors)
                if (local != null) {
                    newPlaylist.add(local)
                } else {
                    failedCount++
                }
            }

            // If every item failed, the old version, playlist, files and cache are kept. The next
            // heartbeat then still sees a newer server version and retries. The items.isEmpty()
            // branch cannot hold here, because that case returned above.
            if (newPlaylist.isNotEmpty() || manifest.items.isEmpty()) {
                localManifestVersion = manifest.version
                playlist = newPlaylist
                // Files not referenced by the new manifest are removed only after at least one
                // item succeeded, so a fully failed sync never deletes the media still playing.
                mediaCache.cleanupOrphans(manifest.items)
                mediaCache.savePlaylist(localManifestVersion, playlist)
            }

            if (failedCount > 0) {
                // At most three error details are joined. Example: 2 of 5 items fail, so the note
                // reads "Falhou 2 de 5:" followed by those two entries.
                syncFailureNote = "Falhou $failedCount de ${manifest.items.size}: " +
                        syncErrors.take(3).joinToString()
            }

            // When every item failed, the old playlist is still in place, so a screen that had
            // three items and met four failures shows Playing with "Reproduzindo 3; 4 falha(s) no
            // download". ErrorRecovering appears only when nothing at all is playable.
            update(
                state = when {
                    playlist.isNotEmpty() -> PlayerState.Playing
                    failedCount > 0 -> PlayerState.ErrorRecovering
                    else -> PlayerState.PairedNoContent
                },
                statusMessage = when {
                    playlist.isNotEmpty() && failedCount == 0 -> "Pronto — ${playlist.size} mídia(s) (v$localManifestVersion)"
                    playlist.isNotEmpty() -> "Reproduzindo ${playlist.size}; $failedCount falha(s) no download"
                    failedCount > 0 -> "Não foi possível baixar as mídias"
                    else -> "Pareado — nenhum conteúdo publicado"
                },
                currentFile = null,
                lastError = syncFailureNote
            )
        } catch (ex: Exception) {
            Log.e(TAG, "Erro no sync", ex)
            // Same fallback as the manifest failure above, for errors thrown after the manifest
            // arrived. This path also clears currentFile, because a download may have been in
            // progress.
            if (playlist.isEmpty()) {
                restoreCachedPlaylistLocked()
            }
            update(
                state = if (playlist.isNotEmpty()) PlayerState.OfflinePlaying else PlayerState.ErrorRecovering,
                statusMessage = if (playlist.isNotEmpty()) {
                    "Offline — reproduzindo cache (${playlist.size})"
                } else {
                    "Aguardando conexão para baixar o conteúdo"
                },
                currentFile = null,
                lastError = if (playlist.isEmpty()) ex.message ?: ex.javaClass.simpleName else null
            )
        }
    }

    /**
     * Returns null both when the device is unpaired and when the request fails; nothing is cached,
     * so callers cannot tell the two cases apart. It does not switch dispatcher.
     */
    suspend fun fetchQueue(): QueueBoardDto? {
        val config = configStore.getConfig()
        if (!config.isPaired) return null
        return try {
            api.getQueue(config.deviceId!!, config.deviceToken!!)
        } catch (e: Exception) {
            Log.d("RennoRen.Queue", "Fila indisponível: ${e.message}")
            null
        }
    }

    /**
     * Any exception, including one from the nested sync(), is caught and logged, so a heartbeat
     * never throws to its caller. When a sync is needed, the heartbeat suspends until that sync
     * finishes.
     */
    suspend fun heartbeat() {
        val config = configStore.getConfig()
        if (!config.isPaired) return

        try {
            val response = api.heartbeat(
                config.deviceId!!,
                config.deviceToken!!,
                HeartbeatRequest(
                    deviceId = config.deviceId,
                    playerVersion = config.playerVersion,
                    state = _snapshot.value.state.value,
                    currentMediaId = currentMediaId,
                    localManifestVersion = localManifestVersion,
                    freeDiskBytes = mediaCache.freeDiskBytes()
                )
            )

            // Revocation clears pairing, memory and the playlist cache, then replaces the snapshot
            // outright. This is the only place revoked is set to true, because update() always
            // writes false.
            if (response.deviceRevoked) {
                Log.w(TAG, "Device revogado pelo servidor")
                configStore.clearPairing()
                playlist = emptyList()
                localManifestVersion = 0
                mediaCache.clearPlaylistCache()
                _snapshot.value = SyncSnapshot(
                    state = PlayerState.Revoked,
                    statusMessage = "Tela desvinculada no painel",
                    revoked = true
                )
                return
            }

            // Only durations from 1 to 3600 seconds are accepted; for example, 0 or 7200 from the
            // server leaves the stored value unchanged.
            response.defaultImageDurationSeconds?.let { serverDur ->
                if (serverDur in 1..3600 && serverDur != config.imageDurationSeconds) {
                    configStore.setImageDurationSeconds(serverDur)
                }
            }

            if (response.muteAudio != config.muteAudio) {
                configStore.setMuteAudio(response.muteAudio)
            }
            // A missing zone falls back to the default before the comparison, so a null from the
            // server does not rewrite a config that already holds the default.
            val tz = response.powerTimeZoneId ?: PowerSchedule.DEFAULT_ZONE
            // Storage is written only when some schedule field differs, so an unchanged schedule
            // causes no write.
            if (response.powerScheduleEnabled != config.powerScheduleEnabled
                || response.powerOnMinutes != config.powerOnMinutes
                || response.powerOffMinutes != config.powerOffMinutes
                || response.powerDays != config.powerDays
                || tz != config.powerTimeZoneId
            ) {
                configStore.setPowerSchedule(
                    response.powerScheduleEnabled,
                    response.powerOnMinutes,
                    response.powerOffMinutes,
                    response.powerDays,
                    tz
                )
            }
            // The snapshot is recomputed from the response rather than read back from config, so
            // the screen reflects the new mute and sleep state even before the stored config is
            // read again.
            _snapshot.value = _snapshot.value.copy(
                muteAudio = response.muteAudio,
                powerAsleep = PowerSchedule.isClosed(
                    enabled = response.powerScheduleEnabled,
                    powerOnMinutes = response.powerOnMinutes,
                    powerOffMinutes = response.powerOffMinutes,
                    daysMask = response.powerDays,
                    timeZoneId = tz
                )
            )

            // Example: server 5, local 5 and playlist empty gives a sync; server 6, local 5 gives
            // a sync; server 3, local 5 gives none. A lower server version never triggers a sync
            // from here.
            if (response.manifestVersion > localManifestVersion ||
                (playlist.isEmpty() && response.manifestVersion > 0)
            ) {
                Log.i(
                    TAG,
                    "Heartbeat solicita sync (server=${response.manifestVersion}, local=$localManifestVersion)"
                )
                sync()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Heartbeat falhou", e)
        }
    }

    /**
     * Read cached data only, with no network request, so they return at once and may return null
     * when nothing was saved.
     */
    fun peekNews(topic: String): NewsFeedDto? = mediaCache.loadNews(topic)
    fun peekWeather(city: String): WeatherDto? = mediaCache.loadWeather(city)
    fun peekLottery(): LotteryBoardDto? = mediaCache.loadLottery()

    /**
     * Unpaired devices get only cached data. Paired ones request fresh data and fall back to the
     * cache on failure.
     */
    suspend fun refreshNews(topic: String): NewsFeedDto? = withContext(Dispatchers.IO) {
        val config = configStore.getConfig()
        if (!config.isPaired) return@withContext mediaCache.loadNews(topic)
        refreshNewsLocked(config.deviceId!!, config.deviceToken!!, topic)
    }

    suspend fun refreshWeather(city: String): WeatherDto? = withContext(Dispatchers.IO) {
        val config = configStore.getConfig()
        if (!config.isPaired) return@withContext mediaCache.loadWeather(city)
        refreshWeatherLocked(config.deviceId!!, config.deviceToken!!, city)
    }

    suspend fun refreshLottery(): LotteryBoardDto? = withContext(Dispatchers.IO) {
        val config = configStore.getConfig()
        if (!config.isPaired) return@withContext mediaCache.loadLottery()
        refreshLotteryLocked(config.deviceId!!, config.deviceToken!!)
    }

    private suspend fun refreshNewsLocked(deviceId: String, deviceToken: String, topic: String): NewsFeedDto? {
        return try {
            val feed = api.getNews(deviceId, deviceToken, topic)
            // An empty feed is not saved, so a good cached feed is never replaced by an empty
            // answer; the cached copy is returned instead.
            if (feed.items.isNotEmpty()) {
                mediaCache.saveNews(topic, feed)
                feed
            } else {
                mediaCache.loadNews(topic)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Notícias indisponíveis ($topic)", e)
            mediaCache.loadNews(topic)
        }
    }

    private suspend fun refreshWeatherLocked(deviceId: String, deviceToken: String, city: String): WeatherDto? {
        return try {
            val dto = api.getWeather(deviceId, deviceToken, city)
            // Unlike news and lottery, any weather response that arrives is saved, because no
            // emptiness check is made.
            mediaCache.saveWeather(city, dto)
            dto
        } catch (e: Exception) {
            Log.w(TAG, "Clima indisponível ($city)", e)
            mediaCache.loadWeather(city)
        }
    }

    private suspend fun refreshLotteryLocked(deviceId: String, deviceToken: String): LotteryBoardDto? {
        return try {
            val board = api.getLottery(deviceId, deviceToken)
            // The same rule as for news: an empty games list keeps and returns the earlier cached
            // board.
            if (board.games.isNotEmpty()) {
                mediaCache.saveLottery(board)
                board
            } else {
                mediaCache.loadLottery()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Loterias indisponíveis", e)
            mediaCache.loadLottery()
        }
    }

    /**
     * An explicit appTopic, trimmed and lowercased, wins. Otherwise the first keyword found in the
     * lowercased file name decides, for example "Noticias_Economia.png" gives "economy" and
     * "Esportes_Politica" gives "entertainment", because the "polit" check runs first.
     */
    private fun resolveTopic(item: ManifestItemDto): String {
        item.appTopic?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.lowercase() }
        val lower = item.fileName.lowercase()
        return when {
            lower.contains("polit") || lower.contains("entreten") -> "entertainment"
            lower.contains("esport") || lower.contains("sport") -> "sports"
            lower.contains("econom") -> "economy"
            else -> "general"
        }
    }

    /**
     * Branches are tried in order: news, weather, lottery, playlist, then plain file. App items
     * get a localPath made of a kind prefix and a key instead of a file path. Every error detail
     * is appended to syncErrors, which the caller reports.
     */
    private suspend fun materializeItem(
        deviceId: String,
        deviceToken: String,
        item: ManifestItemDto,
        syncErrors: MutableList<String>
    ): LocalMediaItem? {
        if (item.isNews) {
            val topic = resolveTopic(item)
            update(
                state = PlayerState.Syncing,
                statusMessage = "Atualizando notícias (${item.fileName})…",
                currentFile = item.fileName
            )
            val feed = refreshNewsLocked(deviceId, deviceToken, topic)
            // The feed returned may come from the cache, so the item still plays offline as long
            // as a non-empty feed was saved earlier.
            if (feed == null || feed.items.isEmpty()) {
                syncErrors.add("${item.fileName} (sem notícias)")
                Log.e(TAG, "App de notícias sem feed/cache: ${item.fileName}")
                return null
            }
            return LocalMediaItem(
                mediaId = item.mediaId,
                fileName = item.fileName,
                localPath = "news:$topic",
                mediaType = item.mediaType,
                checksum = item.checksum,
                sizeBytes = item.sizeBytes,
                durationSeconds = item.durationSeconds,
                sortOrder = item.sortOrder,
                synced = true,
                appTopic = topic,
                startsAt = item.startsAt,
                endsAt = item.endsAt
            )
        }

        if (item.isWeather) {
            // A missing or blank appTopic falls back to the city key "local". That key is used
            // both for the request and for the cache entry.
            val city = item.appTopic?.trim()?.takeIf { it.isNotEmpty() }?.lowercase() ?: "local"
            update(
                state = PlayerState.Syncing,
                statusMessage = "Atualizando clima (${item.fileName})…",
                currentFile = item.fileName
            )
            val dto = refreshWeatherLocked(deviceId, deviceToken, city)
            // Only null fails here; there is no emptiness check for weather data.
            if (dto == null) {
                syncErrors.add("${item.fileName} (sem clima)")
                Log.e(TAG, "App de clima sem dados: ${item.fileName}")
                return null
            }
            return LocalMediaItem(
                mediaId = item.mediaId,
                fileName = item.fileName,
                localPath = "weather:$city",
                mediaType = item.mediaType,
                checksum = item.checksum,
                sizeBytes = item.sizeBytes,
                durationSeconds = item.durationSeconds,
                sortOrder = item.sortOrder,
                synced = true,
                appTopic = city,
                startsAt = item.startsAt,
                endsAt = item.endsAt
            )
        }

        if (item.isLottery) {
            update(
                state = PlayerState.Syncing,
                statusMessage = "Atualizando loterias (${item.fileName})…",
                currentFile = item.fileName
            )
            val board = refreshLotteryLocked(deviceId, deviceToken)
            if (board == null || board.games.isEmpty()) {
                syncErrors.add("${item.fileName} (sem loterias)")
                Log.e(TAG, "App de loterias sem dados: ${item.fileName}")
                return null
            }
            return LocalMediaItem(
                mediaId = item.mediaId,
                fileName = item.fileName,
                localPath = "lottery:br",
                mediaType = item.mediaType,
                checksum = item.checksum,
                sizeBytes = item.sizeBytes,
                durationSeconds = item.durationSeconds,
                sortOrder = item.sortOrder,
                synced = true,
                appTopic = "br",
                startsAt = item.startsAt,
                endsAt = item.endsAt
            )
        }

        // Children are materialized recursively and in sortOrder. Failed children are simply left
        // out, although their errors still reach syncErrors. The folder fails only when none of
        // its children succeed.
        if (item.isPlaylist) {
            val childItems = mutableListOf<LocalMediaItem>()
            for (child in item.children.sortedBy { it.sortOrder }) {
                val local = materializeItem(deviceId, deviceToken, child, syncErrors)
                if (local != null) childItems.add(local)
            }
            if (childItems.isEmpty()) {
                syncErrors.add("${item.fileName} (pasta vazia)")
                return null
            }
            return LocalMediaItem(
                mediaId = item.mediaId,
                fileName = item.fileName,
                localPath = "playlist:",
                mediaType = item.mediaType,
                checksum = item.checksum,
                sizeBytes = item.sizeBytes,
                durationSeconds = item.durationSeconds,
                sortOrder = item.sortOrder,
                synced = true,
                startsAt = item.startsAt,
                endsAt = item.endsAt,
                playbackMode = item.playbackMode ?: ScreenQueue.SEQUENTIAL,
                children = childItems
            )
        }

        // The path depends on mediaId, checksum and fileName. When a new checksum arrives, the
        // file therefore lands at a different path and the old file is left for cleanupOrphans.
        val destination = mediaCache.localPath(item.mediaId, item.checksum, item.fileName)
        // A file already on disk that passes the checksum and size check is reused without a
        // download.
        val alreadyValid = mediaCache.isValidLocal(destination, item.checksum, item.sizeBytes)
        var ok = alreadyValid

        if (!ok) {
            update(
                state = PlayerState.Syncing,
                statusMessage = "Baixando ${item.fileName}…",
                currentFile = item.fileName
            )
            val result = mediaCache.download(
                deviceId,
                deviceToken,
                item.mediaId,
                destination,
                item.downloadUrl
            )
            // A download counts as good only if it reports success and also leaves a non-empty
            // file at the destination.
            ok = result.success && destination.exists() && destination.length() > 0L
            if (!ok) {
                // The detail prefers the error text, then the HTTP code, then "erro"; for example,
                // a null error with httpCode 404 gives "HTTP 404".
                val detail = result.error ?: result.httpCode?.let { "HTTP $it" } ?: "erro"
                syncErrors.add("${item.fileName} ($detail)")
                Log.e(TAG, "Falha no download/validação: ${item.fileName} → $detail")
            }
        }

        return if (ok) {
            LocalMediaItem(
                mediaId = item.mediaId,
                fileName = item.fileName,
                localPath = destination.absolutePath,
                mediaType = item.mediaType,
                checksum = item.checksum,
                sizeBytes = item.sizeBytes,
                durationSeconds = item.durationSeconds,
                sortOrder = item.sortOrder,
                synced = true,
                startsAt = item.startsAt,
                endsAt = item.endsAt
            )
        } else null
    }

    /**
     * Recomputes the sleep state from stored config alone and replaces the snapshot only when the
     * value changes.
     */
    suspend fun refreshPowerState() {
        val config = configStore.getConfig()
        val asleep = PowerSchedule.isClosed(
            enabled = config.powerScheduleEnabled,
            powerOnMinutes = config.powerOnMinutes,
            powerOffMinutes = config.powerOffMinutes,
            daysMask = config.powerDays,
            timeZoneId = config.powerTimeZoneId
        )
        if (_snapshot.value.powerAsleep != asleep) {
            _snapshot.value = _snapshot.value.copy(powerAsleep = asleep)
        }
    }

    /** Zera playlist em memória, cache e linha de status. */
    fun resetAfterUnpair() {
        playlist = emptyList()
        localManifestVersion = 0
        // Clearing this stops a later heartbeat from reporting media that belonged to the old
        // pairing.
        currentMediaId = null
        mediaCache.clearPlaylistCache()
        _snapshot.value = SyncSnapshot()
    }

    /**
     * Every parameter defaults to the current snapshot's value, so callers pass only what changes.
     * playlist and manifestVersion always come from the fields, so they must be assigned before
     * this call, and revoked is always reset to false.
     */
    private fun update(
        state: PlayerState = _snapshot.value.state,
        statusMessage: String? = _snapshot.value.statusMessage,
        currentFile: String? = _snapshot.value.downloadingFileName,
        lastError: String? = _snapshot.value.lastError,
        muteAudio: Boolean = _snapshot.value.muteAudio,
        powerAsleep: Boolean = _snapshot.value.powerAsleep
    ) {
        _snapshot.value = SyncSnapshot(
            state = state,
            playlist = playlist,
            manifestVersion = localManifestVersion,
            statusMessage = statusMessage,
            downloadingFileName = currentFile,
            revoked = false,
            lastError = lastError,
            muteAudio = muteAudio,
            powerAsleep = powerAsleep
        )
    }

    companion object {
        private const val TAG = "RennoRen.Sync"
    }
}
