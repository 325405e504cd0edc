package online.rennoren.player.data.local

/**
 * One read of the stored configuration, as ConfigStore.configFlow builds it.
 */
data class PlayerConfig(
    val deviceId: String?,
    val deviceToken: String?,
    val tenantId: String?,
    val apiBaseUrl: String,
    val imageDurationSeconds: Int,
    val muteAudio: Boolean,
    val powerScheduleEnabled: Boolean,
    val powerOnMinutes: Int?,
    val powerOffMinutes: Int?,
    val powerDays: Int,
    val powerTimeZoneId: String,
    val playerVersion: String,
) {
    /** Paired once both device credentials are stored. */
    val isPaired: Boolean get() = !deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()
}
