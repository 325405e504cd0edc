/*
 * Serializable snapshot of one city's weather: current conditions plus a list of daily forecasts.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when input leaves fields out.
 */
@Serializable
data class WeatherDto(
    val cityKey: String = "local",
    val cityLabel: String = "São Paulo",
    val timezone: String = "America/Sao_Paulo",
    val fetchedAtUtc: String = "",
    val current: WeatherCurrentDto = WeatherCurrentDto(),
    val daily: List<WeatherDayDto> = emptyList(),
)
