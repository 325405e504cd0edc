/*
 * One forecast day; missing keys decode as empty text or zero.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherDayDto(
    val date: String = "",
    val minTemperature: Double = 0.0,
    val maxTemperature: Double = 0.0,
    val description: String = "",
)
