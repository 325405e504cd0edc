/*
 * Retrofit turns each suspend method into an HTTP call. The paths have no leading slash, so they
 * resolve under the base URL's own path, which ApiModule always ends with a slash. The two pairing
 * calls send no credentials, while every other call takes the device id and token as headers. A
 * reply outside the 2xx range makes the call throw instead of returning.
 */
package online.rennoren.player.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Player endpoints of the backend. Device calls carry the credentials in the same headers that
 * MediaCache sends with a media download.
 */
interface PlayerApi {
    @POST("api/player/pairing-sessions")
    suspend fun createPairingSession(@Body request: CreatePairingSessionRequest): PairingSessionResponse

    /**
     * The code fills the path segment and is URL-encoded by Retrofit.
     */
    @GET("api/player/pairing-sessions/{code}")
    suspend fun getPairingStatus(@Path("code") code: String): PairingStatusResponse

    @GET("api/player/manifest")
    suspend fun getManifest(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Device-Token") deviceToken: String,
    ): ManifestResponse

    @POST("api/player/heartbeat")
    suspend fun heartbeat(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Device-Token") deviceToken: String,
        @Body request: HeartbeatRequest,
    ): HeartbeatResponse

    @GET("api/player/queue")
    suspend fun getQueue(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Device-Token") deviceToken: String,
    ): QueueBoardDto

    /**
     * topic is sent as a query parameter.
     */
    @GET("api/player/news")
    suspend fun getNews(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Device-Token") deviceToken: String,
        @Query("topic") topic: String,
    ): NewsFeedDto

    /**
     * city is sent as a query parameter.
     */
    @GET("api/player/weather")
    suspend fun getWeather(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Device-Token") deviceToken: String,
        @Query("city") city: String,
    ): WeatherDto

    @GET("api/player/lottery")
    suspend fun getLottery(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Device-Token") deviceToken: String,
    ): LotteryBoardDto
}
