/*
 * Serializable news headline; every field has a default, so JSON lacking any key still decodes.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NewsHeadlineDto(
    val title: String = "",
    val summary: String? = null,
    val source: String = "",
    val imageUrl: String? = null,
    val link: String? = null,
    val publishedAt: String? = null
)
