/*
 * Serializable holder for a fetch timestamp string and its list of lottery draws.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so decoding succeeds when either key is absent.
 */
@Serializable
data class LotteryBoardDto(
    val fetchedAtUtc: String = "",
    val games: List<LotteryDrawDto> = emptyList(),
)
