/*
 * Serializable queue-board state; every field has a default, so kotlinx can decode JSON that omits
 * any of them.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QueueBoardDto(
    val roomLabel: String = "",
    val nextNormal: Int = 1,
    val nextPriority: Int = 1,
    val current: QueueCallDto? = null,
    val recent: List<QueueCallDto> = emptyList()
)
