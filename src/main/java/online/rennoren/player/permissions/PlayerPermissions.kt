package online.rennoren.player.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Runtime permissions and the battery-optimization exemption that keep the player running.
 */
object PlayerPermissions {
    private const val TAG = "RennoRen.Permissions"

    /** The keep-alive notification needs POST_NOTIFICATIONS from Android 13 on. */
    fun missingPermissions(context: Context): Array<String> {
        // Below API 33 nothing is wanted, so the result is always empty there.
        val wanted = if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        return wanted.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Without a PowerManager this reports true, so the player counts as already exempt.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Opens the system's exemption request; a box without that screen only logs. */
    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        // A device without this settings screen throws ActivityNotFoundException. The catch logs
        // it and keeps the activity running.
        try {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            Log.w(TAG, "Tela de otimização de bateria indisponível", e)
        }
    }
}
