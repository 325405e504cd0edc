/*
 * Describes one lottery draw result that kotlinx.serialization can decode, with defaults for every
 * field.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * Missing values decode as empty text, zero or an empty list, and the optional extras decode as
 * null.
 */
@Serializable
data class LotteryDrawDto(
    val gameKey: String = "",
    val gameLabel: String = "",
    val contest: Int = 0,
    val drawDate: String = "",
    val numbers: List<String> = emptyList(),
    val extraNumbers: List<String>? = null,
    val nextPrize: String? = null,
    val winners: Int? = null,
    val location: String? = null,
)
