/*
 * Holds one manifest entry decoded by kotlinx.serialization, with media type, size and duration
 * read through flexible serializers. A playlist entry can nest child entries of the same shape.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ManifestItemDto(
    val mediaId: String,
    val fileName: String,
    @Serializable(with = FlexibleIntSerializer::class)
    val mediaType: Int,       // 0=Video, 1=Image, 2=News, 3=Playlist, 4=Weather, 5=Lottery
    val checksum: String = "",
    @Serializable(with = FlexibleLongSerializer::class)
    val sizeBytes: Long = 0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val durationSeconds: Double? = null,
    val sortOrder: Int = 0,
    val downloadUrl: String = "",
    val appTopic: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val playbackMode: Int? = null,
    val children: List<ManifestItemDto> = emptyList()
) {
    /**
     * Each flag compares mediaType with one listed code, so an unlisted code such as 7 leaves
     * every flag false.
     */
    val isVideo: Boolean get() = mediaType == 0
    val isImage: Boolean get() = mediaType == 1
    val isNews: Boolean get() = mediaType == 2
    val isPlaylist: Boolean get() = mediaType == 3
    val isWeather: Boolean get() = mediaType == 4
    val isLottery: Boolean get() = mediaType == 5
    /**
     * True for codes 2, 4 and 5 only.
     */
    val isLiveApp: Boolean get() = isNews || isWeather || isLottery
}
