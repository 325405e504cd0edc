/*
 * Groups into one immutable value what the player screen displays: playback mode, current media
 * item, playlist and sync status, errors, news, weather, lottery data, a clock epoch and a
 * schedule message.
 */
package online.rennoren.player.ui.player

import online.rennoren.player.data.api.LotteryBoardDto
import online.rennoren.player.data.api.NewsHeadlineDto
import online.rennoren.player.data.api.WeatherDto
import online.rennoren.player.data.sync.LocalMediaItem

/**
 * Every field has a default, so PlaybackUiState() starts in Bootstrapping with no item, empty
 * strings and zero counters. As a data class, updates go through copy() and instances compare by
 * field values.
 */
data class PlaybackUiState(
    val mode: PlaybackMode = PlaybackMode.Bootstrapping,
    val currentItem: LocalMediaItem? = null,
    val playNonce: Long = 0,
    val playlistSize: Int = 0,
    val manifestVersion: Int = 0,
    val statusMessage: String = "",
    val downloadingFileName: String? = null,
    val syncBadgeVisible: Boolean = false,
    val lastError: String? = null,
    val newsHeadline: NewsHeadlineDto? = null,
    val newsTopicLabel: String = "",
    val weather: WeatherDto? = null,
    val lottery: LotteryBoardDto? = null,
    val clockEpoch: Long = 0L,
    val scheduleMessage: String? = null,
)
