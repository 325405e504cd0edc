package online.rennoren.player.data.sync

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One playable entry of the local playlist: a downloaded file, a live app ("news:", "weather:",
 * "lottery:" localPath) or a folder ("playlist:") with its children.
 */
@Serializable
data class LocalMediaItem(
    val mediaId: String,
    val fileName: String,
    val localPath: String,
    val mediaType: Int,       // 0=Video, 1=Image, 2=News, 3=Playlist, 4=Weather, 5=Lottery
    val checksum: String = "",
    val sizeBytes: Long = 0,
    val durationSeconds: Double? = null,
    val sortOrder: Int = 0,
    val synced: Boolean = false,
    val appTopic: String = "",
    val startsAt: String? = null,
    val endsAt: String? = null,
    val playbackMode: Int = ScreenQueue.SEQUENTIAL,
    val children: List<LocalMediaItem> = emptyList(),
) {
    val isVideo: Boolean get() = mediaType == 0
    val isNews: Boolean get() = mediaType == 2
    val isPlaylist: Boolean get() = mediaType == 3
    val isWeather: Boolean get() = mediaType == 4
    val isLottery: Boolean get() = mediaType == 5
    val isLiveApp: Boolean get() = isNews || isWeather || isLottery

    /** Children whose own time window is open now; none while the folder's own window is closed. */
    val playableChildren: List<LocalMediaItem> get() = if (isPlayableNow()) children.filter { it.isPlayableNow() } else emptyList()

    /** Inside [startsAt, endsAt); an absent or unreadable bound leaves that side open. */
    fun isPlayableNow(): Boolean {
        val nowMillis = System.currentTimeMillis()
        val start = startsAt?.let(::parseIsoMillis)
        val end = endsAt?.let(::parseIsoMillis)
        return (start == null || nowMillis >= start) && (end == null || nowMillis < end)
    }
}

/**
 * Any parse exception is swallowed, so callers only ever see null.
 */
private fun parseIsoMillis(iso: String): Long? {
    // Null when the text isn't a valid ISO-8601 instant.
    return try { Instant.parse(iso).toEpochMilli() } catch (_: Throwable) { null }
}
