package online.rennoren.player.boot

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import online.rennoren.player.service.PlayerKeepAliveService
import online.rennoren.player.ui.MainActivity

/**
 * Liga o player automaticamente após o aparelho ligar.
 *
 * Ao receber um evento de boot, inicia o serviço de manutenção, tenta abrir a
 * Activity após 5 s e 20 s e agenda um alarme exato após 45 s como rede de
 * segurança.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "RennoRen.Boot"
        private const val BOOT_DELAY_MS = 20_000L
        private const val BOOT_ALARM_DELAY_MS = 45_000L
        const val ACTION_ALARM_LAUNCH = "online.rennoren.player.action.ALARM_LAUNCH"
        const val EXTRA_FROM_BOOT = "from_boot"

        /**
         * Any action not in this set is ignored. ACTION_ALARM_LAUNCH is listed so the receiver
         * also handles its own safety alarm.
         */
        private val HANDLED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_ALARM_LAUNCH,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.REBOOT"
        )

        fun launchPlayer(context: Context, attempt: Int) {
            Log.i(TAG, "Abrindo MainActivity (tentativa $attempt)")
            // The service is started on every attempt, so launchPlayer also works when called
            // alone from the alarm path.
            PlayerKeepAliveService.start(context)

            val launch = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a
                // new one on each of the three attempts.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                putExtra(EXTRA_FROM_BOOT, true)
            }
            try {
                context.startActivity(launch)
            } catch (e: Exception) {
                // A failed launch is only logged; the later attempts and the alarm act as the
                // retries.
                Log.e(TAG, "Falha ao abrir MainActivity (tentativa $attempt)", e)
            }
        }

        /** Agenda um alarme exato para abrir a Activity após o delay. */
        fun scheduleAlarmLaunch(context: Context, delayMs: Long) {
            try {
                val alarmIntent = Intent(context, BootReceiver::class.java).apply {
                    action = ACTION_ALARM_LAUNCH
                }
                // Request code 42 and FLAG_UPDATE_CURRENT always resolve to the same
                // PendingIntent, so scheduling again replaces the earlier alarm instead of adding
                // one.
                val pi = PendingIntent.getBroadcast(
                    context,
                    42,
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The trigger is on the uptime clock to match ELAPSED_REALTIME_WAKEUP.
                val triggerAt = SystemClock.elapsedRealtime() + delayMs
                // setExactAndAllowWhileIdle funciona mesmo com o aparelho em Doze.
                am.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pi
                )
            } catch (e: Exception) {
                // Exact alarms can be refused by the platform; that is logged and the posted
                // attempts still run.
                Log.w(TAG, "Não foi possível agendar AlarmManager", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action !in HANDLED_ACTIONS) return

        Log.i(TAG, "Boot/evento recebido: $action")
        // Application context is used because the posted callbacks run after onReceive has
        // returned.
        val app = context.applicationContext

        // (a) inicia o serviço de manutenção do player
        PlayerKeepAliveService.start(app)

        // Vindo do alarme agendado: abre o player direto.
        if (action == ACTION_ALARM_LAUNCH) {
            // This returns before scheduling, so the alarm never reschedules itself.
            launchPlayer(app, attempt = 3)
            return
        }

        // (b)+(c) tenta abrir a UI em dois momentos distintos; goAsync mantém
        // o receiver ativo até a segunda tentativa.
        val pending = goAsync()
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ launchPlayer(app, attempt = 1) }, 5_000L)
        handler.postDelayed({
            launchPlayer(app, attempt = 2)
            pending.finish()
        }, BOOT_DELAY_MS)

        // (d) rede de segurança via alarme exato após 45 s
        scheduleAlarmLaunch(app, delayMs = BOOT_ALARM_DELAY_MS)
    }
}
