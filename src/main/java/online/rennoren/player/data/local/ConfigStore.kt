/*
 * Persists pairing credentials, playback preferences and a power schedule in a preferences
 * DataStore. configFlow turns each stored snapshot into a PlayerConfig and fills in defaults for
 * absent keys, while getConfig takes only the first emission for a one-shot read. Each setter runs
 * one edit transaction, so the keys it touches change together and configFlow observers see a
 * single new snapshot. getMachineId reads system identifiers and never touches the store.
 */
package online.rennoren.player.data.local

import android.content.Context
import android.os.Build
import android.provider.Settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import online.rennoren.player.BuildConfig
import online.rennoren.player.data.sync.PowerSchedule

/**
 * Armazena configuração local (pareamento e preferências mínimas).
 */
class ConfigStore(private val context: Context) {

    /**
     * Pairing keys, which savePairing writes and clearPairing removes as a group.
     */
    private val keyDeviceId = stringPreferencesKey("device_id")
    private val keyDeviceToken = stringPreferencesKey("device_token")
    private val keyTenantId = stringPreferencesKey("tenant_id")
    private val keyApiBaseUrl = stringPreferencesKey("api_base_url")
    private val keyImageDuration = intPreferencesKey("image_duration_seconds")
    private val keyMuteAudio = booleanPreferencesKey("mute_audio")
    private val keyPowerEnabled = booleanPreferencesKey("power_schedule_enabled")
    private val keyPowerOn = intPreferencesKey("power_on_minutes")
    private val keyPowerOff = intPreferencesKey("power_off_minutes")
    private val keyPowerDays = intPreferencesKey("power_days")
    private val keyPowerZone = stringPreferencesKey("power_time_zone")

    /**
     * Absent keys map to defaults, except the pairing values and the on/off minutes, which stay
     * null so callers can tell "unset" apart from a real value.
     */
    val configFlow: Flow<PlayerConfig> =
        context.dataStore.data.map { prefs ->
            PlayerConfig(
                deviceId = prefs[keyDeviceId],
                deviceToken = prefs[keyDeviceToken],
                tenantId = prefs[keyTenantId],
                apiBaseUrl = prefs[keyApiBaseUrl] ?: "https://api.signage.example/",
                imageDurationSeconds = prefs[keyImageDuration] ?: 15,
                muteAudio = prefs[keyMuteAudio] ?: false,
                powerScheduleEnabled = prefs[keyPowerEnabled] ?: false,
                powerOnMinutes = prefs[keyPowerOn],
                powerOffMinutes = prefs[keyPowerOff],
                powerDays = prefs[keyPowerDays] ?: 0x7E,
                powerTimeZoneId = prefs[keyPowerZone] ?: PowerSchedule.DEFAULT_ZONE,
                playerVersion = BuildConfig.PLAYER_VERSION
            )
        }

    /** Snapshot imediato da configuração (primeiro valor do Flow). */
    suspend fun getConfig(): PlayerConfig =
        configFlow.first()

    suspend fun savePairing(
        deviceId: String,
        deviceToken: String,
        tenantId: String?
    ) {
        // The tenant key is removed rather than stored when it is blank, so configFlow yields a
        // null tenantId instead of an empty string.
        context.dataStore.edit { prefs ->
            prefs[keyDeviceId] = deviceId
            prefs[keyDeviceToken] = deviceToken
            if (tenantId.isNullOrBlank()) {
                prefs.remove(keyTenantId)
            } else {
                prefs[keyTenantId] = tenantId
            }
        }
    }

    suspend fun clearPairing() {
        // Only the pairing keys are dropped; image duration, mute and the power schedule survive
        // unpairing.
        context.dataStore.edit { prefs ->
            prefs.remove(keyDeviceId)
            prefs.remove(keyDeviceToken)
            prefs.remove(keyTenantId)
        }
    }

    suspend fun setImageDurationSeconds(seconds: Int) {
        // Clamped to 1..3600, so 0 is stored as 1 and 5000 as 3600.
        context.dataStore.edit { prefs ->
            prefs[keyImageDuration] = seconds.coerceIn(1, 3600)
        }
    }

    suspend fun setMuteAudio(mute: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[keyMuteAudio] = mute
        }
    }

    suspend fun setPowerSchedule(
        enabled: Boolean,
        onMinutes: Int?,
        offMinutes: Int?,
        days: Int,
        timeZoneId: String?
    ) {
        context.dataStore.edit { prefs ->
            prefs[keyPowerEnabled] = enabled
            // A null argument removes the key, so PlayerConfig later reports null for that time
            // rather than a stale value.
            if (onMinutes == null) prefs.remove(keyPowerOn) else prefs[keyPowerOn] = onMinutes
            if (offMinutes == null) prefs.remove(keyPowerOff) else prefs[keyPowerOff] = offMinutes
            // Stored exactly as passed, with no range check.
            prefs[keyPowerDays] = days
            // A null or blank zone such as "  " is stored as PowerSchedule.DEFAULT_ZONE.
            prefs[keyPowerZone] = timeZoneId?.takeIf { it.isNotBlank() } ?: PowerSchedule.DEFAULT_ZONE
        }
    }

    /**
     * A missing ANDROID_ID becomes "unknown" and spaces in the model become underscores, so a
     * model "Pixel 7" gives "android-unknown-Pixel_7"; a null model leaves the id ending in "-".
     */
    fun getMachineId(): String =
        "android-${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"}-${Build.MODEL?.replace(" ", "_") ?: ""}"
}
