/*
 * Holds one set of current weather readings for kotlinx.serialization.
 */
package online.rennoren.player.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as zero or empty.
 */
@Serializable
data class WeatherCurrentDto(
    val temperature: Double = 0.0,
    val humidity: Int = 0,
    val windKmh: Double = 0.0,
    val code: Int = 0,
    val description: String = "",
    val icon: String = "",
)
