package online.rennoren.player.data.api

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import online.rennoren.player.data.local.ConfigStore
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Holds the PlayerApi client. The client is built on ConfigStore's api_base_url and rebuilt
 * whenever that setting changes, so every read of [api] follows the setting's current value.
 */
object ApiModule {
    private lateinit var configStore: ConfigStore
    private var client: Pair<String, PlayerApi>? = null
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    fun init(configStore: ConfigStore) {
        this.configStore = configStore
        // Dropping the cached client makes the next read of api build a new one from the new
        // store.
        client = null
    }

    val api: PlayerApi
        @Synchronized get() {
            // Reads the stored setting on every access and blocks the calling thread until
            // ConfigStore answers.
            val baseUrl = runBlocking { configStore.getConfig().apiBaseUrl }
            // The cached client is reused only while the base URL equals the one it was built for.
            client?.takeIf { it.first == baseUrl }?.let { return it.second }
            val api = Retrofit.Builder()
                .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
                .client(OkHttpClient())
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(PlayerApi::class.java)
            client = baseUrl to api
            return api
        }
}
