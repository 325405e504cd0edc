/*
 * start launches the service with startForegroundService, and onCreate answers by registering the
 * channel, building an ongoing notification and promoting the service with it. Android expects
 * that promotion shortly after startForegroundService, so it happens in onCreate rather than
 * waiting for a start command.
 */
package online.rennoren.player.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import online.rennoren.player.R

/**
 * Serviço em primeiro plano que mantém o processo do player vivo; o sistema o recria se o
 * encerrar.
 */
class PlayerKeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // in each onCreate leaves a single channel.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.keepalive_channel_name))
                .setDescription(getString(R.string.keepalive_channel_desc))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.keepalive_notification_title))
            .setContentText(getString(R.string.keepalive_notification_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * START_STICKY lets the system restart the service after killing it with a null intent, which
     * is why intent is nullable and never read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Binding is not supported; callers only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "RennoRen.KeepAlive"
        private const val CHANNEL_ID = "rennoren_keepalive"
        const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, PlayerKeepAliveService::class.java))
            } catch (e: Exception) {
                // Android can refuse a foreground start from the background; the next launch retries.
                Log.w(TAG, "Não foi possível iniciar o serviço", e)
            }
        }
    }
}
