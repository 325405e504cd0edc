/*
 * Serializable record of one queue call; omitted JSON fields decode as empty strings, zero or
 * false.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QueueCallDto(
    val label: String = "",
    val isPriority: Boolean = false,
    val number: Int = 0,
    val roomLabel: String = "",
    val calledAtUtc: String = ""
)
