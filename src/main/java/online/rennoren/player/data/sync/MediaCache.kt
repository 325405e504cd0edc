/*
 * Keeps downloaded media files and JSON snapshots of news, weather, lottery and the last playlist
 * under the app's private files directory, so playback can continue offline. localPath names each
 * media file from its id and a checksum prefix. download writes to a .tmp sibling first, and
 * cleanupOrphans later deletes leftover .tmp files and any file the current manifest no longer
 * names. All JSON caches share one Json configuration, and each save/load pair resolves the same
 * file. loadPlaylist returns only items whose file or cached data still exists, and falls back to
 * scanning the media directory when the saved playlist yields nothing.
 */
package online.rennoren.player.data.sync

import android.content.Context
import android.os.StatFs
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import online.rennoren.player.data.api.LotteryBoardDto
import online.rennoren.player.data.api.ManifestItemDto
import online.rennoren.player.data.api.NewsFeedDto
import online.rennoren.player.data.api.WeatherDto

/**
 * Armazenamento local de mídia, notícias, clima, loterias e da playlist em cache,
 * para que o player possa montar a playlist a partir dos arquivos locais.
 */
class MediaCache(context: Context) {

    /**
     * The four directories are created at construction. mkdirs returns false when a directory
     * already exists, and its result is not checked.
     */
    private val mediaDir = File(context.filesDir, "media").apply { mkdirs() }
    private val newsDir = File(context.filesDir, "news").apply { mkdirs() }
    private val weatherDir = File(context.filesDir, "weather").apply { mkdirs() }
    private val lotteryDir = File(context.filesDir, "lottery").apply { mkdirs() }
    private val playlistCacheFile = File(context.filesDir, "playlist-cache.json")
    /**
     * Every JSON cache uses this, not just the playlist. Unknown keys are skipped and invalid
     * values for fields with defaults are coerced, so snapshots of a different DTO shape still
     * decode. encodeDefaults writes every field, so reads do not depend on the current defaults.
     */
    private val playlistJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }
    /**
     * The client is created on the first download only. The read timeout allows up to ten minutes
     * without data between reads, so large bodies that stream slowly do not fail early.
     */
    private val downloadClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Returns the bytes available on the media volume, for example 1,000,000 available blocks of
     * 4096 bytes give 4,096,000,000. Any StatFs failure reports 0, which looks the same as a full
     * disk.
     */
    fun freeDiskBytes(): Long =
        try {
            val stat = StatFs(mediaDir.absolutePath)
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (_: Exception) {
            0L
        }

    /**
     * Builds a deterministic name, so the same item always maps to the same file and a changed
     * checksum yields a new file. Example: id "ab/12", checksum "9F-3c77e1d0aa" and name
     * "Clip.MP4" give ab12_9F3c77e1.mp4. The checksum part keeps its case.
     */
    fun localPath(mediaId: String, checksum: String, fileName: String): File {
        val ext = fileName.substringAfterLast('.', "").let {
            if (it.isBlank() || it == fileName) "" else ".${it.lowercase()}"
        }
        // Non-alphanumeric characters are dropped before truncating to 8. A blank result becomes
        // nocsum, so the underscore is always followed by something.
        val shortChecksum = checksum.filter { it.isLetterOrDigit() }.take(8).ifBlank { "nocsum" }
        // An id with no allowed characters becomes empty, and the name then starts with the
        // underscore.
        val safeId = mediaId.replace(Regex("[^A-Za-z0-9_-]"), "")
        return File(mediaDir, "${safeId}_$shortChecksum$ext")
    }

    /**
     * The result depends only on existence, a non-zero length and, when a checksum is given, the
     * full-file hash.
     */
    fun isValidLocal(file: File, expectedChecksum: String, expectedSize: Long): Boolean {
        if (!file.exists() || !file.isFile || file.length() <= 0) return false
        if (expectedChecksum.isBlank()) return true
        return validateChecksum(file, expectedChecksum)
    }

    /**
     * Streams the file through SHA-256 in 8 KiB chunks, so large videos are never loaded whole. It
     * then compares the hex digest with the trimmed expectation, ignoring case. Read errors count
     * as a mismatch.
     */
    fun validateChecksum(file: File, expectedChecksum: String): Boolean {
        if (!file.exists() || !file.isFile) return false
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(8 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Each byte becomes two hex digits, so the SHA-256 digest gives 64 characters.
            digest.digest().joinToString("") { "%02x".format(it) }
                .equals(expectedChecksum.trim(), ignoreCase = true)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao validar checksum de ${file.name}", e)
            false
        }
    }

    /** Baixa para [destination] via arquivo temporário (temp → rename, com cópia como alternativa). */
    suspend fun download(
        deviceId: String,
        deviceToken: String,
        mediaId: String,
        destination: File,
        preferredUrl: String? = null,
    ): DownloadResult = withContext(Dispatchers.IO) {
        // A partial download never carries the destination's name, and cleanupOrphans deletes any
        // temp file left behind.
        val tmp = File(destination.absolutePath + ".tmp")
        try {
            destination.parentFile?.mkdirs()
            if (tmp.exists()) tmp.delete()

            val baseUrl = "https://api.signplayer.example/"
            // A preferred URL is used only when it starts with http in any case, which also
            // matches https. Otherwise the media endpoint is built from the trimmed id.
            val url = preferredUrl?.takeIf { it.startsWith("http", true) }
                ?: "${baseUrl}api/player/media/${mediaId.trim()}/download"
            Log.i(TAG, "GET $url")
            // Both credentials are trimmed, so stray whitespace from stored settings does not
            // reach the headers.
            val request = Request.Builder()
                .url(url)
                .header("X-Device-Id", deviceId.trim())
                .header("X-Device-Token", deviceToken.trim())
                .header("Accept", "*/*")
                .get()
                .build()

            // Counted across the copy loop, this value rejects empty bodies and is the size
            // reported on success.
            var written = 0L
            downloadClient.newCall(request).execute().use { response ->
                val httpCode = response.code
                if (!response.isSuccessful) {
                    // The whole error body is read, but only its first 200 characters are logged.
                    val err = response.body?.string()?.take(200)
                    Log.e(TAG, "Download HTTP $httpCode para $mediaId: $err")
                    // return@withContext leaves the whole IO block, and use still closes the
                    // response.
                    return@withContext DownloadResult(false, 0L, httpCode, "HTTP $httpCode")
                }
                val body = response.body
                    ?: return@withContext DownloadResult(false, 0L, httpCode, "body vazio")
                body.byteStream().use { input ->
                    tmp.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            output.write(buf, 0, n)
                            written += n
                        }
                        output.flush()
                    }
                }
                // An empty 2xx body counts as a failure rather than producing a zero-length media
                // file.
                if (written <= 0) {
                    tmp.delete()
                    return@withContext DownloadResult(false, 0L, httpCode, "0 bytes")
                }
                // The old destination is removed first because renameTo can fail when the target
                // exists. If rename still fails, for example across file systems, the temp file is
                // copied and then deleted.
                if (destination.exists()) destination.delete()
                if (!tmp.renameTo(destination)) {
                    tmp.copyTo(destination, overwrite = true)
                    tmp.delete()
                }
                // Success is reported only when a non-empty file carries the destination's name
                // after the rename or copy.
                if (!destination.exists() || destination.length() <= 0) {
                    return@withContext DownloadResult(false, 0L, httpCode, "arquivo final inválido")
                }
                Log.i(TAG, "Download OK $mediaId → ${destination.name} ($written bytes)")
                return@withContext DownloadResult(
                    success = true,
                    bytesWritten = written,
                    httpCode = httpCode,
                    error = null,
                )
            }
        } catch (ex: Exception) {
            // Network, timeout and I/O exceptions all end here. httpCode is reported as null and
            // the temp file is removed.
            Log.e(TAG, "Download falhou: $mediaId", ex)
            if (tmp.exists()) tmp.delete()
            DownloadResult(false, 0L, null, ex.message ?: ex.javaClass.simpleName)
        }
    }

    /** Remove arquivos temporários e arquivos locais que não estão mais na playlist. */
    fun cleanupOrphans(currentItems: List<ManifestItemDto>) {
        try {
            // The keep set holds the paths localPath would produce for every downloadable item,
            // including nested playlists and excluding live apps. A file from an older checksum of
            // a current item is therefore deleted too.
            val keep = flattenFiles(currentItems).map { localPath(it.mediaId, it.checksum, it.fileName).absolutePath }.toHashSet()
            mediaDir.listFiles()?.forEach { f ->
                if (f.isFile && f.name.endsWith(".tmp")) {
                    f.delete()
                    return@forEach
                }
                // The log line is written only when the deletion succeeded.
                if (f.isFile && !keep.contains(f.absolutePath) && f.delete()) {
                    Log.d(TAG, "Órfão removido: ${f.name}")
                }
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Erro ao limpar órfãos", ex)
        }
    }

    /**
     * Failures are only logged, and the caller gets no signal.
     */
    fun saveNews(topic: String, feed: NewsFeedDto) {
        try {
            val file = newsFile(topic)
            file.writeText(playlistJson.encodeToString(feed))
        } catch (ex: Exception) {
            Log.w(TAG, "Falha ao gravar notícias $topic", ex)
        }
    }

    /**
     * Returns null both when nothing was saved and when the file no longer decodes, so a corrupt
     * cache behaves like a missing one.
     */
    fun loadNews(topic: String): NewsFeedDto? {
        val file = newsFile(topic)
        if (!file.exists()) return null
        return try {
            playlistJson.decodeFromString<NewsFeedDto>(file.readText())
        } catch (ex: Exception) {
            Log.w(TAG, "Cache de notícias inválido ($topic)", ex)
            null
        }
    }

    fun saveWeather(city: String, weather: WeatherDto) {
        try {
            val file = weatherFile(city)
            file.writeText(playlistJson.encodeToString(weather))
        } catch (ex: Exception) {
            Log.w(TAG, "Falha ao gravar clima $city", ex)
        }
    }

    /**
     * Like loadNews, a missing or undecodable file gives null, keyed by the sanitized city.
     */
    fun loadWeather(city: String): WeatherDto? {
        val file = weatherFile(city)
        if (!file.exists()) return null
        return try {
            playlistJson.decodeFromString<WeatherDto>(file.readText())
        } catch (ex: Exception) {
            Log.w(TAG, "Cache de clima inválido ($city)", ex)
            null
        }
    }

    /**
     * One file holds the whole board, so each save replaces the previous one.
     */
    fun saveLottery(board: LotteryBoardDto) {
        try {
            val file = lotteryFile()
            file.writeText(playlistJson.encodeToString(board))
        } catch (ex: Exception) {
            Log.w(TAG, "Falha ao gravar loterias", ex)
        }
    }

    fun loadLottery(): LotteryBoardDto? {
        val file = lotteryFile()
        if (!file.exists()) return null
        return try {
            playlistJson.decodeFromString<LotteryBoardDto>(file.readText())
        } catch (ex: Exception) {
            Log.w(TAG, "Cache de loterias inválido", ex)
            null
        }
    }

    /**
     * Items are stored exactly as given. Checks against the disk happen only in loadPlaylist.
     */
    fun savePlaylist(manifestVersion: Int, items: List<LocalMediaItem>) {
        try {
            val payload = CachedPlaylist(manifestVersion = manifestVersion, items = items)
            playlistCacheFile.writeText(playlistJson.encodeToString(payload))
            Log.i(TAG, "Playlist em cache gravada: ${items.size} item(ns), v$manifestVersion")
        } catch (ex: Exception) {
            Log.w(TAG, "Falha ao gravar playlist em cache", ex)
        }
    }

    /**
     * Example: if all three files of a saved playlist were deleted, filtering leaves nothing. The
     * method then scans the media directory and returns those files with version 0. Null means
     * neither source had anything playable.
     */
    fun loadPlaylist(): CachedPlaylist? {
        val fromJson = loadPlaylistJson()
            ?.let { cached ->
                val items = cached.items.mapNotNull(::filterCached)
                // copy keeps the saved manifestVersion but holds only the surviving items.
                if (items.isEmpty()) null else cached.copy(items = items)
            }
        if (fromJson != null) return fromJson

        val fromFiles = scanMediaDir()
        if (fromFiles.isNotEmpty()) {
            return CachedPlaylist(manifestVersion = 0, items = fromFiles)
        }
        return null
    }

    /**
     * Deletion errors are ignored. Afterwards loadPlaylist falls back to the directory scan.
     */
    fun clearPlaylistCache() {
        runCatching { if (playlistCacheFile.exists()) playlistCacheFile.delete() }
    }

    private fun loadPlaylistJson(): CachedPlaylist? {
        if (!playlistCacheFile.exists()) return null
        return try {
            playlistJson.decodeFromString<CachedPlaylist>(playlistCacheFile.readText())
        } catch (ex: Exception) {
            Log.w(TAG, "playlist-cache.json inválido", ex)
            null
        }
    }

    /**
     * Works recursively. A playlist survives only if at least one child survives, and it keeps
     * only those children. App items depend on their cached data, not on a file.
     */
    private fun filterCached(item: LocalMediaItem): LocalMediaItem? {
        if (item.isPlaylist) {
            val children = item.children.mapNotNull(::filterCached)
            return if (children.isEmpty()) null else item.copy(children = children)
        }
        if (item.isNews) {
            // The topic comes from appTopic, else from a localPath of the form news:<topic>, else
            // general. loadNews then sanitizes it the same way saveNews did.
            val topic = item.appTopic.ifBlank { item.localPath.removePrefix("news:").ifBlank { "general" } }
            val feed = loadNews(topic)
            return item.takeIf { feed?.items?.isNotEmpty() == true }
        }
        if (item.isWeather) {
            val city = item.appTopic.ifBlank { item.localPath.removePrefix("weather:").ifBlank { "local" } }
            return item.takeIf { loadWeather(city) != null }
        }
        if (item.isLottery) {
            val board = loadLottery()
            // The item is dropped when no board is saved or the board has no games.
            return item.takeIf { board?.games?.isEmpty() == false }
        }
        // Plain media must be an existing, non-empty regular file. Checksums are not verified
        // again here.
        val file = File(item.localPath)
        return item.takeIf { file.exists() && file.isFile && file.length() > 0 }
    }

    /**
     * Flattens depth-first. Live app items never get a media file, so they are left out.
     */
    private fun flattenFiles(items: List<ManifestItemDto>): List<ManifestItemDto> {
        val out = mutableListOf<ManifestItemDto>()
        for (item in items) {
            if (item.isPlaylist) out.addAll(flattenFiles(item.children))
            else if (!item.isLiveApp) out.add(item)
        }
        return out
    }

    /**
     * Rebuilds items from file names alone, sorted by name for a stable order. Videos get type 0
     * with no duration, and other files get type 1 with a 10-second duration. The checksum is
     * empty, so these items have nothing to validate against.
     */
    private fun scanMediaDir(): List<LocalMediaItem> {
        val files = mediaDir.listFiles() ?: return emptyList()
        return files
            .filter { it.isFile && !it.name.endsWith(".tmp") && it.length() > 0 }
            .sortedBy { it.name }
            .mapIndexed { index, file ->
                val ext = file.extension.lowercase()
                val isVideo = ext in VIDEO_EXTS
                // The id is recovered as the text before the last "_", which inverts localPath's
                // "id_checksum" layout: safeId may contain "_", the checksum part never does.
                val mediaId = file.nameWithoutExtension.substringBeforeLast('_').ifBlank { file.name }
                LocalMediaItem(
                    mediaId = mediaId,
                    fileName = file.name,
                    localPath = file.absolutePath,
                    mediaType = if (isVideo) 0 else 1,
                    checksum = "",
                    sizeBytes = file.length(),
                    durationSeconds = if (!isVideo) 10.0 else null,
                    sortOrder = index,
                    synced = true,
                )
            }
    }

    /**
     * Lowercases the topic and strips every character outside a-z, 0-9, _ and -, so "São Paulo"
     * becomes "sopaulo". Topics that differ only in stripped characters share one file.
     */
    private fun newsFile(topic: String): File {
        val safe = topic.lowercase().replace(Regex("[^a-z0-9_-]"), "")
        return File(newsDir, "$safe.json")
    }

    /**
     * The city uses the same sanitizing rule as newsFile.
     */
    private fun weatherFile(city: String): File {
        val safe = city.lowercase().replace(Regex("[^a-z0-9_-]"), "")
        return File(weatherDir, "$safe.json")
    }

    private fun lotteryFile(): File = File(lotteryDir, "br.json")

    /**
     * VIDEO_EXTS is matched against lowercased extensions in scanMediaDir.
     */
    companion object {
        private const val TAG = "SignPlayer.MediaCache"
        private val VIDEO_EXTS = setOf("mp4", "webm", "mkv", "avi", "mov", "m4v")
    }
}
