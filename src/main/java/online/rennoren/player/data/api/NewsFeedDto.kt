/*
 * Serializable news feed of headlines for one topic; every field has a default, so any field may
 * be missing from the input.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NewsFeedDto(
    val topic: String = "general",
    val topicLabel: String = "Geral",
    val fetchedAtUtc: String = "",
    val items: List<NewsHeadlineDto> = emptyList(),
)
